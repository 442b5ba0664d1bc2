/*
 * Tests month-to-date counts. The first totals seen in a month become its base, later totals count
 * from it, and a new month string resets the base. Save and load must cope with missing,
 * null-month and truncated files.
 */
package fr.elnonia.core.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.stats.BedwarsStats;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonthlyStatsTest {

    private static BedwarsStats totals(int finals, int finalDeaths, int wins, int losses) {
        BedwarsStats s = new BedwarsStats();
        s.finalKills = finals;
        s.finalDeaths = finalDeaths;
        s.wins = wins;
        s.losses = losses;
        return s;
    }

    @Test
    void countsFromTheMonthBaseAndResetsOnANewMonth() {
        MonthlyStats m = new MonthlyStats();
        // update returns true only on a change, so null totals and repeated totals give false. The
        // first totals only set the base, so there are no games yet.
        assertFalse(m.update(null, "2024-05"));
        assertTrue(m.update(totals(100, 50, 10, 10), "2024-05"));
        assertFalse(m.hasGames());
        assertFalse(m.update(totals(100, 50, 10, 10), "2024-05"));
        assertTrue(m.update(totals(106, 54, 13, 11), "2024-05"));
        assertTrue(m.hasGames());
        // Worked: 106−100 = 6 finals, 54−50 = 4 deaths, 13−10 = 3 wins, 11−10 = 1 loss, so fkdr
        // 6/4 = 1.5 and wlr 3/1 = 3.0.
        assertEquals(6, m.finalsThisMonth());
        assertEquals(4, m.finalDeathsThisMonth());
        assertEquals(3, m.winsThisMonth());
        assertEquals(1, m.lossesThisMonth());
        assertEquals(1.5, m.fkdr());
        assertEquals(3.0, m.wlr());
        // A new month takes these totals as its base, so every count drops to zero.
        assertTrue(m.update(totals(106, 54, 13, 11), "2024-06"));
        assertFalse(m.hasGames());
        assertEquals(0, m.winsThisMonth());
        // no deaths: the ratio is the count itself; totals below the base clamp to zero
        m.update(totals(111, 54, 15, 10), "2024-06");
        // Worked: 111−106 = 5 finals over 0 deaths, 15−13 = 2 wins over 0 losses, and 10−11 losses
        // clamp to 0.
        assertEquals(5.0, m.fkdr());
        assertEquals(2.0, m.wlr());
        assertEquals(0, m.lossesThisMonth());
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        // The subfolder does not exist yet. A missing file loads with an empty month.
        File f = new File(dir, "sub/month.json");
        assertEquals("", MonthlyStats.load(f).month);
        MonthlyStats m = new MonthlyStats();
        m.update(totals(10, 5, 2, 2), "2024-05");
        m.update(totals(12, 5, 3, 2), "2024-05");
        m.save(f);
        MonthlyStats loaded = MonthlyStats.load(f);
        assertEquals(2, loaded.finalsThisMonth());
        // The loaded base and month survive, so the same totals are no change.
        assertFalse(loaded.update(totals(12, 5, 3, 2), "2024-05"));
        // A null month loads like a missing one.
        Files.writeString(f.toPath(), "{\"month\":null,\"wins\":3}");
        assertEquals("", MonthlyStats.load(f).month);
        Files.writeString(f.toPath(), "{\"month\":");
        assertEquals("", MonthlyStats.load(f).month);
    }
}
