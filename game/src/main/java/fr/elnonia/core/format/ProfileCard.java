/*
 * Builds the Bed Wars side of a profile card as an ordered list of label and value rows from one
 * BedwarsStats. rows fixes the order of the rows. StatColors gives each value its colour code and
 * its text. I18n turns each column key into the label shown, so a key with no translation shows as
 * the key itself.
 */
package fr.elnonia.core.format;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.BedwarsStats;

import java.util.ArrayList;
import java.util.List;

/** The Hypixel side of the profile card: label and value rows, laid out two to a line. */
public final class ProfileCard {

    /** One row: a label and its coloured value. */
    public static final class Row {
        public final String label;
        public final String value;

        Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private ProfileCard() {}

    /** Star and level, then the ratios, then the counts; the labels are the column titles. */
    public static List<Row> rows(BedwarsStats s) {
        List<Row> out = new ArrayList<>();
        add(out, "column.STAR", StatColors.star(s.star));
        // The network level is cast to int, so it is cut off rather than rounded: 123.9 shows as
        // 123.
        add(out, "column.LEVEL", "§f" + (int) s.networkLevel);
        // Only the final kill ratio and the win ratio get a colour by band; every other value is
        // always white.
        add(out, "column.FKDR", "§" + StatColors.fkdr(s.fkdr) + StatColors.ratio(s.fkdr));
        add(out, "column.WLR", "§" + StatColors.wlr(s.wlr) + StatColors.ratio(s.wlr));
        add(out, "column.KDR", "§f" + StatColors.ratio(s.kdr));
        add(out, "column.BBLR", "§f" + StatColors.ratio(s.bblr));
        add(out, "column.FINALS", "§f" + s.finalKills);
        add(out, "column.WINS", "§f" + s.wins);
        add(out, "card.losses", "§f" + s.losses);
        // A hidden winstreak shows as "?", as in the table.
        add(out, "column.WS", "§f" + (s.winstreak == null ? "?" : s.winstreak));
        return out;
    }

    private static void add(List<Row> out, String key, String value) {
        out.add(new Row(I18n.t(key), value));
    }
}
