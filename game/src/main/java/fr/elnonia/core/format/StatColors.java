/*
 * Maps stat values to Minecraft § colour codes and formats them as text. fkdr and wlr share band,
 * which counts how many thresholds in their table a value meets and uses that count as an index
 * into SCALE. star, ping and rank pick their colours directly.
 */
package fr.elnonia.core.format;

import java.util.Locale;

/** The colours stats are shown in: the higher, the hotter. */
public final class StatColors {

    /** Grey, white, green, yellow, gold, red, purple: one step past each threshold. */
    private static final String SCALE = "7fae6c5";
    /**
     * Six ascending thresholds serve the seven SCALE colours: a value under the first gets index
     * 0, and one at or past the last gets index 6.
     */
    private static final double[] FKDR = {1, 2, 3, 4, 5, 10};
    private static final double[] WLR = {0.5, 1, 2, 3, 4, 7};
    /** The Bed Wars prestige colours, one per hundred stars, the last from 1000 up. */
    private static final String PRESTIGE = "7f6b234d95c";

    private StatColors() {}

    /** The star in its prestige colour, e.g. "§b[312✫]". */
    public static String star(int star) {
        // The prestige index is star / 100, clamped to the string: 312 gives index 3, a negative
        // star gives index 0, and 1500 gives the last character.
        return "§" + PRESTIGE.charAt(Math.max(0, Math.min(PRESTIGE.length() - 1, star / 100))) + "[" + star + "✫]";
    }

    public static char fkdr(double fkdr) {
        return band(fkdr, FKDR);
    }

    public static char wlr(double wlr) {
        return band(wlr, WLR);
    }

    /** A ratio with two decimals, e.g. "3.20". */
    public static String ratio(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the machine's locale is.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Green when low, red when high; dark grey for no reading (0 or less). */
    public static char ping(int ms) {
        return ms <= 0 ? '8' : ms < 50 ? 'a' : ms < 100 ? '2' : ms < 150 ? 'e' : ms < 250 ? '6' : 'c';
    }

    /** A Hypixel rank as shown in game, e.g. "MVP+" gives "§b[MVP§c+§b]"; "" for none. */
    public static String rank(String rank) {
        if (rank == null || rank.isEmpty()) return "";
        switch (rank) {
            case "VIP": return "§a[VIP]";
            case "VIP+": return "§a[VIP§6+§a]";
            case "MVP": return "§b[MVP]";
            case "MVP+": return "§b[MVP§c+§b]";
            case "MVP++": return "§6[MVP§c++§6]";
            default: return "§c[" + rank + "]";
        }
    }

    private static char band(double value, double[] thresholds) {
        int i = 0;
        while (i < thresholds.length && value >= thresholds[i]) i++;
        return SCALE.charAt(i);
    }
}
