/*
 * Checks that the profile card turns a filled BedwarsStats into ten label and value rows in a
 * fixed order, each value carrying its colour code.
 */
package fr.elnonia.core.format;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.BedwarsStats;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProfileCardTest {

    @Test
    void rowsLabelAndColourEachStat() {
        BedwarsStats s = new BedwarsStats();
        s.star = 312; s.networkLevel = 55.6; s.fkdr = 3.2; s.wlr = 1.6; s.kdr = 1.44; s.bblr = 2.1;
        s.finalKills = 2880; s.wins = 1120; s.losses = 700;
        List<ProfileCard.Row> rows = ProfileCard.rows(s);
        // Expected rows in order. The labels are i18n keys passed through I18n.t, so the test
        // holds in any language. Level 55.6 shows as 55, and the winstreak, left unset here, shows
        // as §f?.
        String[][] want = {{"column.STAR", "§b[312✫]"}, {"column.LEVEL", "§f55"}, {"column.FKDR", "§e3.20"},
                {"column.WLR", "§a1.60"}, {"column.KDR", "§f1.44"}, {"column.BBLR", "§f2.10"},
                {"column.FINALS", "§f2880"}, {"column.WINS", "§f1120"}, {"card.losses", "§f700"}, {"column.WS", "§f?"}};
        assertEquals(want.length, rows.size());
        for (int i = 0; i < want.length; i++) {
            assertEquals(I18n.t(want[i][0]), rows.get(i).label);
            assertEquals(want[i][1], rows.get(i).value);
        }
    }
}
