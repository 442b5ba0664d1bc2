/*
 * Checks that RankedRecord tallies wins and losses per role number and per map name, matching maps
 * trimmed and case-insensitively. It ranks the best maps and loads files with missing fields or
 * broken JSON without failing.
 */
package fr.elnonia.core.encounters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankedRecordTest {

    @Test
    void rolesAndMapsKeepWinsAndLosses() {
        RankedRecord r = RankedRecord.empty();
        // The three Castle games, spelled differently, share one entry.
        r.record(2, " Castle ", true);
        r.record(2, "castle", false);
        r.record(2, "castle", true);
        // Neither role 5 nor the 41-character map gets a game from this call.
        r.record(5, "x".repeat(41), true);
        assertEquals(3, r.role(2).games());
        // rate is a rounded percentage: 2 wins of 3 is 67.
        assertEquals(67, r.role(2).rate());
        assertEquals(0, r.role(5).games());
        // The entry shows the latest spelling, trimmed.
        assertEquals("castle", r.map("CASTLE ").name);
        assertEquals(2, r.map("castle").wins);
        assertEquals(0, r.map("x".repeat(41)).games());
        // An unknown or null map gives an empty tally with rate 0.
        assertEquals(0, r.map(null).rate());
    }

    @Test
    void bestMapsByRateThenGamesCapped() {
        RankedRecord r = RankedRecord.empty();
        // Each map, then its results in order: w for a win, l for a loss.
        String[][] games = {{"a", "w"}, {"b", "ww"}, {"c", "wl"}, {"d", "wwwwwwll"}, {"e", "wwlw"}};
        for (String[] g : games) for (char c : g[1].toCharArray()) r.record(0, g[0], c == 'w');
        // At least 2 games and at most 3 results. a has one game and is out. b is 100%. d and e
        // both have 75%, and d comes first with 8 games to 4. c, at 50%, is cut by the limit.
        List<RankedRecord.WL> best = r.bestMaps(2, 3);
        assertEquals(3, best.size());
        assertEquals("b", best.get(0).name);
        assertEquals("d", best.get(1).name);
        assertEquals("e", best.get(2).name);
        // With room for 10, all four maps with two or more games are returned.
        assertEquals(4, r.bestMaps(2, 10).size());
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        File f = new File(dir, "r.json");
        assertEquals(0, RankedRecord.load(f).role(1).games());
        RankedRecord r = RankedRecord.empty();
        r.record(1, "Aquarium", true);
        r.save(f);
        r.save(f);
        RankedRecord loaded = RankedRecord.load(f);
        assertEquals(1, loaded.role(1).wins);
        // Lookup ignores case, and the stored name keeps its capitals.
        assertEquals("Aquarium", loaded.map("aquarium").name);
        // Null tallies in the file are replaced, so record still works.
        Files.writeString(f.toPath(), "{\"roles\":null,\"maps\":null}");
        loaded = RankedRecord.load(f);
        loaded.record(3, "Lotus", false);
        assertEquals(1, loaded.map("lotus").losses);
        // A truncated file loads as empty.
        Files.writeString(f.toPath(), "{\"roles\":");
        assertEquals(0, RankedRecord.load(f).role(1).games());
    }
}
