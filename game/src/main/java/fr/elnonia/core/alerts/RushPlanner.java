/*
 * Builds one Team per enemy colour seen in the player list, then sorts them into rush order. Each
 * player's known stat adds to a running sum for its team, and its position, when loaded, can lower
 * the team's distance from you. Sorting puts standing beds first, then the lowest known average,
 * then the shortest distance. A team that no listed player belongs to never appears.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which enemy team to rush first: teams that still have a bed, the weakest first (by average
 * FKDR, or ELO in ranked), the nearest first among equals.
 */
public final class RushPlanner {

    private RushPlanner() {}

    /** A tab player: team colour, FKDR or ELO (null when unknown), x and z when loaded in the world (else null). */
    public static final class Player {
        /**
         * The colour of the player's team; '\0' when it has none, and such players are skipped.
         */
        final char color;
        final Double value;
        /**
         * Two values, x then z.
         */
        final double[] at;

        public Player(char color, Double value, double[] at) {
            this.color = color;
            this.value = value;
            this.at = at;
        }
    }

    /** An enemy team: its average (-1 when no member's is known) and whether its bed stands. */
    public static final class Team {
        public final char color;
        /**
         * Recomputed after each known member, so it is always the mean of the values seen so far.
         */
        public double average = -1;
        public final boolean bed;
        /** From you to its nearest loaded member; MAX_VALUE when unknown. */
        double distance = Double.MAX_VALUE;

        Team(char color, boolean bed) {
            this.color = color;
            this.bed = bed;
        }
    }

    /** The enemy teams in rush order; me is your x and z, or null. */
    public static List<Team> plan(List<Player> players, char mine, Set<Character> down, double[] me) {
        // Insertion order keeps teams in the order first seen, and the stable sort leaves equal
        // teams in that order.
        Map<Character, Team> teams = new LinkedHashMap<>();
        Map<Character, double[]> sums = new LinkedHashMap<>();
        for (Player p : players) {
            if (p.color == '\0' || p.color == mine) continue;
            // The bed state is fixed when the team is first seen, from whether its colour is in
            // down.
            Team t = teams.computeIfAbsent(p.color, c -> new Team(c, !down.contains(c)));
            if (p.value != null) {
                double[] s = sums.computeIfAbsent(p.color, c -> new double[2]);
                s[0] += p.value;
                // s[0] is the sum and s[1] the count; values 2.0 and 1.0 give an average of 1.5.
                s[1]++;
                t.average = s[0] / s[1];
            }
            // Flat distance on x and z only; the closest loaded member sets the team's distance.
            if (me != null && p.at != null)
                t.distance = Math.min(t.distance, Math.hypot(p.at[0] - me[0], p.at[1] - me[1]));
        }
        // false sorts before true, so a team at 1.2 with its bed comes before a team at 0.8
        // without one.
        List<Team> out = new ArrayList<>(teams.values());
        // Unknown averages sort after every known one.
        out.sort(Comparator.comparing((Team t) -> !t.bed)
                .thenComparingDouble(t -> t.average < 0 ? Double.MAX_VALUE : t.average)
                .thenComparingDouble(t -> t.distance));
        return out;
    }
}
