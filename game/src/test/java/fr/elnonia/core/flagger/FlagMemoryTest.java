/*
 * Checks that FlagMemory records which player name was flagged for which check and when, at most
 * once per check and hour, with names case-insensitive. It writes entries as text lines of time,
 * name and check, and drops entries WEEK_MS old or older when reading them back.
 */
package fr.elnonia.core.flagger;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FlagMemoryTest {
    /**
     * T is a base time in milliseconds and HOUR is one hour.
     */
    static final long T = 1_000_000_000L, HOUR = 3_600_000L;

    @Test
    void recordsOncePerCheckAndHour() {
        FlagMemory m = new FlagMemory();
        assertTrue(m.record("Cheat", "SCAFFOLD", T));
        // The same check and name in another case, one millisecond short of an hour, is refused.
        assertFalse(m.record("cheat", "SCAFFOLD", T + HOUR - 1));
        assertTrue(m.record("Cheat", "TOWER", T + 1));
        // Exactly an hour later it records again.
        assertTrue(m.record("Cheat", "SCAFFOLD", T + HOUR));
        // Three records are kept, two SCAFFOLD and one TOWER, and checks lists each check once.
        assertEquals(3, m.count("CHEAT", T + HOUR));
        assertEquals(List.of("SCAFFOLD", "TOWER"), m.checks("cheat", T + HOUR));
        assertEquals(0, m.count("Other", T));
    }

    @Test
    void keptAsLinesForAWeek() {
        FlagMemory m = new FlagMemory();
        m.record("Cheat", "NOSLOW", T);
        m.record("Cheat", "EAGLE", T + 2 * HOUR);
        List<String> lines = m.lines(T + 2 * HOUR);
        assertEquals(List.of(T + " Cheat NOSLOW", (T + 2 * HOUR) + " Cheat EAGLE"), lines);
        FlagMemory back = FlagMemory.parse(lines, T + FlagMemory.WEEK_MS);
        // The first flag is a week old now.
        assertEquals(List.of("EAGLE"), back.checks("Cheat", T + FlagMemory.WEEK_MS));
        // A week after the second flag, nothing counts.
        assertEquals(0, back.count("Cheat", T + 2 * HOUR + FlagMemory.WEEK_MS));
        // Lines not of the form and lines from the future are dropped.
        FlagMemory odd = FlagMemory.parse(List.of("junk", "12 Cheat", "x Cheat FLY", (T + 1) + " Cheat FLY", T + " Cheat FLY"), T);
        assertEquals(List.of(T + " Cheat FLY"), odd.lines(T));
    }
}
