/*
 * Checks how NickDetector combines a stats flag and a Mojang name check into a verdict, and that
 * it keeps a firm verdict per uuid. It also checks NPC detection from the uuid version.
 */
package fr.elnonia.core.nick;

import static fr.elnonia.core.nick.NickDetector.Verdict.NICKED;
import static fr.elnonia.core.nick.NickDetector.Verdict.NOT_NICKED;
import static fr.elnonia.core.nick.NickDetector.Verdict.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class NickDetectorTest {
    private static final UUID ME = UUID.fromString("0f2b4c6d-8e9f-4a1b-9c2d-3e4f5a6b7c8d");
    private static final UUID OTHER = UUID.fromString("1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d");

    @Test
    void verdicts() {
        NickDetector d = new NickDetector();
        assertEquals(UNKNOWN, d.verdict(ME, null, null));
        // the stats speak of the uuid itself and come first
        assertEquals(NOT_NICKED, d.verdict(ME, false, new NickDetector.MojangCheck(true, OTHER)));
        assertEquals(NICKED, d.verdict(OTHER, true, new NickDetector.MojangCheck(true, OTHER)));
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        // Without it, Mojang decides. An unknown name or one owned by another uuid gives NICKED,
        // and a matching uuid gives NOT_NICKED.
        assertEquals(NICKED, d.verdict(a, null, new NickDetector.MojangCheck(false, null)));
        assertEquals(NICKED, d.verdict(b, null, new NickDetector.MojangCheck(true, OTHER)));
        assertEquals(NOT_NICKED, d.verdict(c, null, new NickDetector.MojangCheck(true, c)));
        // a firm verdict outlasts the evidence going away
        assertEquals(NICKED, d.verdict(OTHER, null, null));
    }

    @Test
    void npcsHaveVersionTwoUuids() {
        // The first digit of the third group is the uuid version. Version 2 marks an NPC, while ME
        // is version 4.
        assertTrue(NickDetector.isNpc(UUID.fromString("5a1b2c3d-4e5f-2a6b-8c7d-9e0f1a2b3c4d")));
        assertFalse(NickDetector.isNpc(ME));
    }
}
