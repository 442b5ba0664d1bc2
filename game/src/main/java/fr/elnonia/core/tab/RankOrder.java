/*
 * Builds and splits the name cell. teamLetter reads the team letter from a prefix with its codes
 * stripped. decorate assembles the prefix, an optional rank and the coloured name. splitDecoration
 * takes a built cell apart again at its last space.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.format.StatColors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The decoration in front of a name in the table: the team prefix first (its letter, e.g. "§c§lR"),
 * then the Hypixel rank, then the name in its team colour.
 */
public final class RankOrder {

    /** A team prefix reads, codes stripped, as one capital letter then a space: "R ", "G MVP ". */
    private static final Pattern TEAM = Pattern.compile("^([A-Z])(?: |$)");

    /**
     * Matches any run of whitespace and § codes at the end, so "§c§lR §r" trims to "§c§lR".
     */
    private static final Pattern TRAILING = Pattern.compile("(?:\\s|§.)+$");

    private RankOrder() {}

    public static boolean isTeamPrefix(String prefix) {
        return teamLetter(prefix) != 0;
    }

    /** The team letter of a prefix, or 0 when it holds none. */
    public static char teamLetter(String prefix) {
        Matcher m = TEAM.matcher(prefix == null ? "" : ChatText.strip(prefix));
        // The ^ anchors the match to the start: "R " and "R" give 'R', while "MVP" gives 0 because
        // its second character is neither a space nor the end.
        return m.find() ? m.group(1).charAt(0) : 0;
    }

    /**
     * The name cell: the server's prefix without its trailing spaces and codes, then the rank from
     * the stats when {@code rank} is given and the prefix shows none (in game it holds only the
     * team letter), then the name in the team colour: "§c§lR §b[MVP§c+§b] §cSteve".
     */
    static String decorate(String prefix, String rank, char teamColor, String name) {
        String deco = prefix == null ? "" : TRAILING.matcher(prefix).replaceAll("");
        // A stripped length of 0 or 1 means an empty prefix or just the team letter, so there is
        // no rank already shown to duplicate.
        if (rank != null && ChatText.strip(deco).length() <= 1) {
            deco = (deco.isEmpty() ? "" : deco + " ") + StatColors.rank(rank);
        }
        return (deco.isEmpty() ? "" : deco + " ") + "§" + teamColor + name;
    }

    /**
     * Splits a name cell into its decoration and the name: {"§c§lR §b[MVP§c+§b]", "§cSteve"}.
     * Names hold no spaces, so the last space ends the decoration; without one it is "".
     */
    public static String[] splitDecoration(String cell) {
        int sp = cell.lastIndexOf(' ');
        return sp < 0 ? new String[] {"", cell} : new String[] {cell.substring(0, sp), cell.substring(sp + 1)};
    }
}
