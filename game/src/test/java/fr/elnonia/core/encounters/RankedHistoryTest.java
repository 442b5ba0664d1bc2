/*
 * Checks that RankedHistory keeps, per player name in any case, wins and losses played with and
 * against the user, the last time seen and how often each teammate played each role. At
 * MAX_PLAYERS it evicts the least recently seen, and it loads bad or partial files without
 * failing.
 */
package fr.elnonia.core.encounters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankedHistoryTest {
    /**
     * An empty side, for games recorded with only teammates or only opponents.
     */
    private static final List<String> NONE = Collections.emptyList();

    @Test
    void countsWithAndAgainstSkippingSelfAndBadNames() {
        RankedHistory h = RankedHistory.empty();
        // record takes teammates, opponents, the result, roles keyed by lower-case name, the time
        // and the user's name. "Me" and "ME" match "me" and are skipped, as are the name with a
        // space and null.
        h.record(Arrays.asList("ally", "Me", "bad name", null), Arrays.asList("Foe", "ME"), true, null, 1, "me");
        h.record(Collections.singleton("ALLY"), NONE, false, null, 2, "me");
        RankedHistory.Entry ally = h.get("Ally");
        // Ally won with the user once and lost once. The entry keeps the latest spelling, ALLY,
        // and time 2, and met counts both games.
        assertEquals(1, ally.withWins);
        assertEquals(1, ally.withLosses);
        assertEquals("ALLY", ally.name);
        assertEquals(2, ally.last);
        assertEquals(1, h.get("foe").vsWins);
        assertEquals(2, ally.met());
        assertNull(h.get("me"));
        assertNull(h.get("bad name"));
    }

    @Test
    void usualRoleIsTheMostPlayedLowerOnTies() {
        RankedHistory h = RankedHistory.empty();
        // Roles 3, 2 and 5 are each played once and role 0 does not take part in the tie, so the
        // lower of the tied, 2, is returned.
        for (int role : new int[] {3, 2, 5, 0}) h.record(Collections.singleton("Ally"), NONE, true, Map.of("ally", role), 0, null);
        assertEquals(2, h.get("ally").usualRole());
        // A second game as role 3 makes it the most played.
        h.record(Collections.singleton("Ally"), NONE, true, Map.of("ally", 3), 0, null);
        assertEquals(3, h.get("ally").usualRole());
        // opponents get no role
        h.record(NONE, Collections.singleton("Foe"), true, Map.of("foe", 1), 0, null);
        // usualRole is 0 when no role is stored.
        assertEquals(0, h.get("foe").usualRole());
    }

    @Test
    void theLeastRecentlySeenAreEvicted() {
        RankedHistory h = RankedHistory.empty();
        // MAX_PLAYERS opponents, each p_i last seen at time i.
        for (int i = 0; i < RankedHistory.MAX_PLAYERS; i++) h.record(NONE, Collections.singleton("p" + i), true, null, i, null);
        // p1 is refreshed to time 9 999, so adding "new" evicts the oldest, p0.
        h.record(NONE, Arrays.asList("p1", "new"), true, null, 9_999, null);
        assertNull(h.get("p0"));
        assertNotNull(h.get("p1"));
        assertNotNull(h.get("new"));
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        File f = new File(dir, "h.json");
        assertNull(RankedHistory.load(f).get("a"));
        RankedHistory h = RankedHistory.empty();
        h.record(Collections.singleton("Ally"), NONE, true, Map.of("ally", 4), 7, null);
        h.save(f);
        h.save(f);
        assertEquals(4, RankedHistory.load(f).get("ally").usualRole());
        // a stored entry without roles is healed on the next game
        Files.writeString(f.toPath(), "{\"ally\":{\"name\":\"Ally\",\"withWins\":1,\"roles\":null}}");
        RankedHistory loaded = RankedHistory.load(f);
        // Null roles read as usual role 0 until the next record fills them in, and the stored
        // withWins of 1 goes on to 2.
        assertEquals(0, loaded.get("ally").usualRole());
        loaded.record(Collections.singleton("Ally"), NONE, true, Map.of("ally", 1), 8, null);
        assertEquals(1, loaded.get("ally").usualRole());
        assertEquals(2, loaded.get("ally").withWins);
        // A truncated file loads as empty.
        Files.writeString(f.toPath(), "[1,");
        assertNull(RankedHistory.load(f).get("ally"));
    }
}
