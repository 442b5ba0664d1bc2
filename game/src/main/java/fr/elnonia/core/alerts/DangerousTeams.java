/*
 * Groups lobby players by team colour and flags the enemy teams whose average final kill to death
 * ratio meets a threshold, naming each flagged team's strongest members. Members without stats,
 * without a colour or on your own team are dropped before averaging, so a team's average covers
 * only its known players, and a team with none known is never listed.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.format.StatColors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stacked enemy teams: those whose average FKDR reaches the danger threshold. */
public final class DangerousTeams {

    /** How many of a team's best players the warning names. */
    static final int TOP = 2;

    private DangerousTeams() {}

    /** A tab player; fkdr is null without stats. */
    public static final class Member {
        final String name;
        final char color;
        final Double fkdr;

        public Member(String name, char color, Double fkdr) {
            this.name = name;
            this.color = color;
            this.fkdr = fkdr;
        }
    }

    /** A dangerous team: its colour, average FKDR and best players as "name fkdr", best first. */
    public static final class Team {
        public final char color;
        public final double averageFkdr;
        public final List<String> top = new ArrayList<>();

        Team(char color, double averageFkdr) {
            this.color = color;
            this.averageFkdr = averageFkdr;
        }
    }

    /**
     * The enemy teams (not yours, not colourless) whose average FKDR over the members with stats is
     * at least the threshold, most dangerous first.
     */
    public static List<Team> find(List<Member> members, char mine, double threshold) {
        // LinkedHashMap keeps teams in the order their first member appears, and List.sort is
        // stable, so teams with equal averages stay in that order.
        Map<Character, List<Member>> teams = new LinkedHashMap<>();
        for (Member m : members) {
            // Filtering before grouping means every list in the map has at least one member, so
            // the division below never divides by zero.
            if (m.color == '\0' || m.color == mine || m.fkdr == null) continue;
            teams.computeIfAbsent(m.color, c -> new ArrayList<>()).add(m);
        }
        List<Team> out = new ArrayList<>();
        for (Map.Entry<Character, List<Member>> e : teams.entrySet()) {
            List<Member> known = e.getValue();
            double sum = 0;
            for (Member m : known) sum += m.fkdr;
            // FKDRs of 4.0 and 2.0 average 3.0, which passes a threshold of 3.0, since only
            // strictly lower averages are skipped.
            if (sum / known.size() < threshold) continue;
            Team t = new Team(e.getKey(), sum / known.size());
            // Sorting the team's own list in place, best first, makes the first TOP entries its
            // strongest; a team with one member gives one name.
            known.sort((a, b) -> Double.compare(b.fkdr, a.fkdr));
            for (Member m : known.subList(0, Math.min(TOP, known.size())))
                t.top.add(m.name + " " + StatColors.ratio(m.fkdr));
            out.add(t);
        }
        out.sort((a, b) -> Double.compare(b.averageFkdr, a.averageFkdr));
        return out;
    }
}
