/*
 * Holds a Duels title and renders it as a coloured table cell. TIERS and COLORS are parallel, so a
 * tier's index picks its colour code.
 */
package fr.elnonia.core.stats;

import java.util.Arrays;
import java.util.Locale;

/**
 * A Duels title: its tier (rookie, iron, gold, diamond, master, legend, grandmaster, godlike) and
 * its level within the tier, from 1. JSON: {@code {"tier": "iron", "level": 3}}.
 */
public final class DuelTitle {

    private static final String[] TIERS = {"rookie", "iron", "gold", "diamond", "master", "legend", "grandmaster", "godlike"};
    /**
     * One colour code character per TIERS entry, at the same index; both must keep the same
     * length.
     */
    private static final String COLORS = "8f6b24e5";
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V"};

    public String tier;
    public int level;

    public DuelTitle(String tier, int level) {
        this.tier = tier;
        this.level = level;
    }

    /** The title as the table shows it, e.g. "§6Gold II"; an unknown tier is grey. */
    public String cell() {
        // Example: "gold" is index 2, which picks '6', and level 2 picks ROMAN[1], giving "§6Gold
        // II"; an unknown tier gives -1 and grey '7'.
        int i = Arrays.asList(TIERS).indexOf(tier);
        // Levels past V show as a plain number.
        return "§" + (i < 0 ? '7' : COLORS.charAt(i)) + tier.substring(0, 1).toUpperCase(Locale.ROOT) + tier.substring(1) + " "
                + (level >= 1 && level <= 5 ? ROMAN[level - 1] : String.valueOf(level));
    }
}
