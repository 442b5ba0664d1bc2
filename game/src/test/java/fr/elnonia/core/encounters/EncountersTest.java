/*
 * Checks that Encounters counts, per player name, the games seen within a sliding WINDOW_MS.
 * Sightings close in time are merged into one game, and the number of names kept is capped. The
 * data is saved as, and loaded from, a JSON map of name to list of times.
 */
package fr.elnonia.core.encounters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncountersTest {
    /**
     * One minute in milliseconds.
     */
    private static final long MIN = 60_000L;

    @Test
    void sniperRuleCountsGamesInTheLast24Hours() {
        Encounters e = new Encounters();
        // SNIPER_GAMES games 20 minutes apart, starting at time 0.
        for (int i = 0; i < Encounters.SNIPER_GAMES; i++) e.recordGame(Collections.singleton("a"), i * 20 * MIN);
        assertEquals(Encounters.SNIPER_GAMES, e.gamesToday("a", 40 * MIN));
        // the first game leaves the window; a time after now never counts
        assertEquals(2, e.gamesToday("a", Encounters.WINDOW_MS));
        // At 10 minutes only the game at 0 has happened.
        assertEquals(1, e.gamesToday("a", 10 * MIN));
        assertEquals(0, e.gamesToday("b", 40 * MIN));
    }

    @Test
    void sightingsWithin15MinutesOfTheLastCountedGameCollapse() {
        Encounters e = new Encounters();
        // The sighting at 10 minutes is within 15 of the game at 0 and merges into it; the one at
        // 20 counts as a new game, so two.
        for (long t : new long[] {0, 10 * MIN, 20 * MIN}) e.recordGame(Collections.singleton("a"), t);
        assertEquals(2, e.gamesToday("a", 20 * MIN));
        // clock moved back: the future game is purged and does not block the new one
        e.recordGame(Collections.singleton("a"), 18 * MIN);
        // The game at 20 is purged as being in the future, and 18 is more than 15 minutes after 0,
        // so the games at 0 and 18 count.
        assertEquals(2, e.gamesToday("a", 18 * MIN));
    }

    @Test
    void atTheCapOnlyKnownPlayersKeepCounting() {
        Encounters e = new Encounters();
        // Fill the map with MAX_KEYS names.
        for (int i = 0; i < Encounters.MAX_KEYS; i++) e.recordGame(Collections.singleton("p" + i), 0);
        e.recordGame(Arrays.asList("new", "p0"), 20 * MIN);
        // At the cap "new" is refused, while p0, already known, gains its second game.
        assertEquals(0, e.gamesToday("new", 20 * MIN));
        assertEquals(2, e.gamesToday("p0", 20 * MIN));
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        File f = new File(dir, "sub/enc.json");
        // A missing file loads as empty.
        assertEquals(0, Encounters.load(f, 0).gamesToday("a", 0));
        Encounters e = new Encounters();
        e.recordGame(Collections.singleton("a"), 1000);
        e.save(f);
        // A second save over an existing file must still load back.
        e.save(f);
        assertEquals(1, Encounters.load(f, 2000).gamesToday("a", 2000));
        // null, expired and future times are dropped on load
        long now = Encounters.RETENTION_MS + 10;
        // With now at RETENTION_MS + 10, the time 5 is past retention and now + 1 lies ahead, so
        // only now survives; null is skipped.
        Files.writeString(f.toPath(), "{\"a\":[null,5," + now + "," + (now + 1) + "]}");
        Encounters loaded = Encounters.load(f, now);
        assertEquals(1, loaded.gamesToday("a", now + 1));
        // Truncated JSON loads as empty instead of failing.
        Files.writeString(f.toPath(), "{\"a\":[1,");
        assertEquals(0, Encounters.load(f, 2).gamesToday("a", 2));
    }
}
