/*
 * Tests the build height limit for each map. The limit comes from saved text, from bundled and
 * shared maps, from a stated height, or is learned from blocks the server kept or refused. The
 * tests show which source wins and what save writes back.
 */
package fr.elnonia.core.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class HeightLimitsTest {
    /**
     * Keys join the server and the map name, and match the lowercased saved form
     * hypixel/lighthouse.
     */
    private static final String LIGHTHOUSE = HeightLimits.key("hypixel", "Lighthouse");

    @Test
    void learnsFromKeptAndRefusedBlocks() {
        HeightLimits h = new HeightLimits("");
        h.enterMap(LIGHTHOUSE);
        assertFalse(h.kept(95));
        assertNull(h.limit());
        // one spot alone may be protected; the same height elsewhere tells the limit
        assertFalse(h.refused(10, 101, 10));
        assertFalse(h.refused(10, 101, 10));
        // Two refusals at y=101 in one spot prove nothing. A second spot at the same height sets
        // the limit to 101 − 1 = 100.
        assertTrue(h.refused(12, 101, 10));
        assertEquals(100, h.limit());
        // A block kept at 102 overrides that, and learnedHere reports 102.
        assertTrue(h.kept(102));
        assertEquals(102, h.learnedHere());
        // a refusal no higher than a kept block is not the limit
        assertFalse(h.told(99));
    }

    @Test
    void toldAndSources() {
        HeightLimits h = new HeightLimits("hypixel/lighthouse=90");
        h.useBundled(HeightLimits.parseList("hypixel/lighthouse=80\nhypixel/aquarium=70\nbroken"));
        h.useShared(Map.of("hypixel/aquarium", 75));
        h.enterMap(LIGHTHOUSE);
        // Saved text (90) beats bundled (80). For Aquarium, shared (75) beats bundled (70), and
        // the broken line is skipped.
        assertEquals(90, h.limit());
        h.enterMap(HeightLimits.key("hypixel", "Aquarium"));
        assertEquals(75, h.limit());
        assertFalse(h.told(80));
        // told(80) returns false and leaves 75. told(70) is accepted and sets 70 − 1 = 69.
        assertTrue(h.told(70));
        assertEquals(69, h.limit());
        h.enterMap(HeightLimits.key("compmc", "Pinewood"));
        // toldExact sets one limit for the whole server, so another map there reads 120 while
        // having learned nothing itself.
        assertTrue(h.toldExact("compmc", 120));
        h.enterMap(HeightLimits.key("compmc", "Oasis"));
        assertEquals(120, h.limit());
        assertNull(h.learnedHere());
    }

    @Test
    void savesWhatWasLearned() {
        HeightLimits h = new HeightLimits("hypixel/lighthouse=90");
        h.useBundled(Map.of("hypixel/aquarium", 70));
        h.enterMap(HeightLimits.key("hypixel", "Glacier"));
        h.told(97);
        HeightLimits again = new HeightLimits(h.save());
        again.enterMap(HeightLimits.key("hypixel", "Glacier"));
        assertEquals(96, again.limit());
        // save writes the saved entries and the learned ones, never the bundled ones.
        assertEquals("hypixel/lighthouse=90\nhypixel/glacier=96", h.save());
    }
}
