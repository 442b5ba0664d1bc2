/*
 * Holds a player's ranked Bed Wars stats from Gson and turns ranks into colours for the table.
 * RANKS and COLORS are parallel by index. rankOf maps an ELO to a rank name, colorOf maps a rank
 * name back to its colour, and cell joins the stored rank's colour to the ELO.
 */
package fr.elnonia.core.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's ranked Bed Wars stats, the {@code stats} object of an ok entry of
 * {@code POST /v1/rbw}. Read with Gson; the field names are the JSON names.
 *
 * <pre>
 * {"players": {
 *   "&lt;name&gt;": {"status": "ok", "stats": {
 *       "elo": 620, "rank": "Ruby", "wins": 28, "losses": 16, "mvps": 11, "streak": 3,
 *       "position": 167, "peakElo": 700, "weekElo": -24,
 *       "recentGames": [{"gameId": "A1B2C3", "map": "Lighthouse", "won": true, "eloDiff": 18,
 *                        "mvp": false, "at": 1700000000000,
 *                        "teammates": ["Steve"], "opponents": ["Alex", "Notch"]}]}},
 *   "&lt;name&gt;": {"status": "none"}
 * }}
 * </pre>
 * <p>{@code none} means the player has no ranked stats. {@code position} is the place on the ELO
 * leaderboard, null or absent when off it; {@code weekElo} is the ELO change over the last seven
 * days; {@code at} is in epoch milliseconds.</p>
 */
public final class RbwStats {

    /** The ranks by the ELO they start at, every 100 ELO, each with its colour code. */
    private static final String[] RANKS = {"Coal", "Iron", "Gold", "Diamond", "Emerald", "Sapphire",
            "Ruby", "Crystal", "Opal", "Amethyst", "Obsidian", "Quartz"};
    /**
     * One colour code per RANKS entry at the same index; both must keep the same length.
     */
    private static final String COLORS = "8f6ba9cd354e";

    public int elo;
    public String rank;
    public int wins;
    public int losses;
    public int mvps;
    public int streak;
    /**
     * Boxed so a player off the leaderboard reads as null rather than 0.
     */
    public Integer position;
    public int peakElo;
    public int weekElo;
    public List<Game> recentGames;

    /** One recent ranked game. */
    public static final class Game {
        public String gameId;
        public String map;
        public boolean won;
        public int eloDiff;
        public boolean mvp;
        public long at;
        public List<String> teammates;
        public List<String> opponents;

        /** Everyone in the game: the teammates, then the opponents. */
        public List<String> players() {
            List<String> out = new ArrayList<>();
            // Null lists are skipped, so the result is never null and may be empty.
            if (teammates != null) out.addAll(teammates);
            if (opponents != null) out.addAll(opponents);
            return out;
        }
    }

    /** The ELO in the colour of the rank, e.g. "§c620". */
    public String cell() {
        // Coloured by the stored rank name, not by rankOf(elo).
        return "§" + colorOf(rank) + elo;
    }

    /** The rank an ELO falls in: 0-99 Coal, 100-199 Iron, ... 1100 and up Quartz. */
    public static String rankOf(int elo) {
        // elo / 100 is clamped into the array: 620 gives 6, Ruby; 1500 gives 15, held at 11,
        // Quartz; -150 gives -1, raised to 0, Coal.
        return RANKS[Math.max(0, Math.min(RANKS.length - 1, elo / 100))];
    }

    /** The colour code of a rank, ignoring case; grey for none or an unknown one. */
    public static char colorOf(String rank) {
        for (int i = 0; i < RANKS.length; i++) {
            // A null rank equals no entry and falls through to grey.
            if (RANKS[i].equalsIgnoreCase(rank)) return COLORS.charAt(i);
        }
        return '7';
    }
}
