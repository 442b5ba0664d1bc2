/*
 * Turns the plain-text lines of the Bed Wars sidebar into one Team per team line, each with its
 * colour code and bed state. NAMES and CODES run in parallel: a team's colour code sits in CODES
 * at the index of its name in NAMES. Both read and nameOf rely on this.
 */
package fr.elnonia.core.lobby;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The team beds on the Bed Wars sidebar: "R Red: ✔", "B Blue: 2" (bed gone, 2 left), "G Green: ✘". */
public final class BedStatus {
    private static final String[] NAMES = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
    private static final String CODES = "c9aebfd8";
    /**
     * The pattern is anchored at the start: one capital letter, a space, a known team name, a
     * colon, then a tick, a cross or a count. read skips lines of any other shape.
     */
    private static final Pattern LINE =
            Pattern.compile("^[A-Z] (Red|Blue|Green|Yellow|Aqua|White|Pink|Gray): (\u2714|\u2718|\\d+)");

    public enum State {
        /** The bed stands. */
        BED,
        /** The bed is gone and players are left. */
        NO_BED,
        /** Nobody is left. */
        ELIMINATED
    }

    /** One team line. */
    public static final class Team {
        public final char color;
        public final State state;

        Team(char color, State state) {
            this.color = color;
            this.state = state;
        }
    }

    private BedStatus() {
    }

    /** The teams on the sidebar lines (without codes), in sidebar order. */
    public static List<Team> read(List<String> plain) {
        List<Team> teams = new ArrayList<>();
        for (String line : plain) {
            Matcher m = LINE.matcher(line.trim());
            if (!m.find()) continue;
            String mark = m.group(2);
            // The pattern only admits names from NAMES, so indexOf never returns -1 here.
            char color = CODES.charAt(List.of(NAMES).indexOf(m.group(1)));
            teams.add(new Team(color, mark.equals("\u2714") ? State.BED
                    : mark.equals("\u2718") ? State.ELIMINATED : State.NO_BED));
        }
        return teams;
    }

    /** The team name of a colour code ("Red" for 'c'), or null when no team has it. */
    public static String nameOf(char color) {
        // Gray teams show in either grey.
        int i = CODES.indexOf(color == '7' ? '8' : color);
        return i < 0 ? null : NAMES[i];
    }
}
