/*
 * Works out the mode being played from the sidebar and recognises ranked server addresses; the
 * table uses it to choose columns and which stats feed each cell. fromSidebar checks the title
 * from most to least specific and relies on duelKind to tell the Bridge apart from other Duels
 * games.
 */
package fr.elnonia.core.stats;

import java.util.List;
import java.util.Locale;

/** The game modes the table knows, each with its own column list. */
public enum GameMode {
    BEDWARS, SKYWARS, DUELS, BRIDGE, RANKED;

    /** Whether this is a Bed Wars game, Hypixel's or ranked, where the Bed Wars panels and HUDs count. */
    public boolean bedwarsStats() {
        return this == BEDWARS || this == RANKED;
    }

    /**
     * The mode a sidebar shows, from its title (codes stripped) and, for Duels, the kind line;
     * null when it shows none of them.
     */
    public static GameMode fromSidebar(String title, List<String> lines) {
        // Spaces are dropped so "BED WARS" and "BEDWARS" read the same.
        String t = title.toUpperCase(Locale.ROOT).replace(" ", "");
        // Checked first: a ranked sidebar also says Bed Wars.
        if (t.contains("RANKED")) return RANKED;
        if (t.contains("BEDWARS")) return BEDWARS;
        if (t.contains("SKYWARS")) return SKYWARS;
        if (t.contains("BRIDGE")) return BRIDGE;
        // Only a title naming none of the modes above reaches this check, and without DUELS it
        // names no known mode.
        if (!t.contains("DUELS")) return null;
        // The Bridge is played under the Duels sidebar; its kind line tells it apart.
        String kind = duelKind(lines);
        return kind != null && kind.contains("bridge") ? BRIDGE : DUELS;
    }

    /** Whether a server address belongs to the ranked Bed Wars network. */
    public static boolean rankedServer(String address) {
        // A null address reads as empty and so never matches.
        String a = address == null ? "" : address.toLowerCase(Locale.ROOT);
        return a.contains("compmc") || a.contains("rankedbw");
    }

    /**
     * The Duels kind from the sidebar's "Mode: ..." line, as a key of {@link ModeStats#titles}:
     * lower case, without the word "duel", words joined by "_" ("Mode: Classic Duel" gives
     * "classic", "Mode: No Debuff" gives "no_debuff"); null when no line names one.
     */
    public static String duelKind(List<String> lines) {
        for (String line : lines) {
            String l = line.trim();
            if (!l.startsWith("Mode:")) continue;
            // substring(5) drops "Mode:", and the word-bounded regex removes "duel" or "duels"
            // only as whole words: " Classic Duel" becomes "classic".
            String kind = l.substring(5).toLowerCase(Locale.ROOT).replaceAll("\\bduels?\\b", "").trim();
            // Only the first "Mode:" line counts. A line naming just "Duel" is empty here and
            // gives null, and each run of inner spaces becomes one underscore.
            return kind.isEmpty() ? null : kind.replaceAll("\\s+", "_");
        }
        return null;
    }
}
