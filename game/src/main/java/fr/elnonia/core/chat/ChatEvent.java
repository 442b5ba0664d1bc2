/*
 * Turns one Bed Wars chat line into a typed event: a join with the player count, a quit, the start
 * banner, or a death with its killer and final mark. parse strips codes and tries the forms in
 * turn, returning a new event object or null. The private constructor keeps the subclasses to the
 * four nested here, so callers can test with instanceof.
 */
package fr.elnonia.core.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Bed Wars chat line that tells what happened in the game: joins, quits, the start and kills. */
public abstract class ChatEvent {
    /**
     * Group 1 is the name and group 2 how many are in now; the maximum after the slash is not
     * kept.
     */
    private static final Pattern JOINED = Pattern.compile("^(\\w{1,16}) has joined \\((\\d+)/\\d+\\)!$");
    private static final Pattern QUIT = Pattern.compile("^(\\w{1,16}) has quit!$");
    /**
     * Compared whole, after codes and outer spaces are gone.
     */
    private static final String STARTED = "Protect your bed and destroy the enemy beds.";
    /**
     * Victim, the words of the death, the killer after " by ", a full stop and the final mark.
     * "Steve was knocked into the void by Alex. FINAL KILL!" gives Steve, Alex and a final kill.
     */
    private static final Pattern KILL =
            Pattern.compile("^(\\w{1,16}) ([a-z][a-z' ]*?)(?: by (\\w{1,16}))?\\.( FINAL KILL!)?$");

    private ChatEvent() {
    }

    /** The event a chat line (codes allowed) tells of, or null when it tells none. */
    public static ChatEvent parse(String line) {
        String t = ChatText.strip(line).trim();
        Matcher m = JOINED.matcher(t);
        // Example: "Steve has joined (5/8)!" gives Steve and 5.
        if (m.matches()) return new PlayerJoined(m.group(1), Integer.parseInt(m.group(2)));
        m = QUIT.matcher(t);
        if (m.matches()) return new PlayerQuit(m.group(1));
        if (t.equals(STARTED)) return new GameStarted();
        m = KILL.matcher(t);
        // Without a killer or the final mark only the plain deaths count: "Steve disconnected." is
        // no kill.
        if (m.matches() && (m.group(3) != null || m.group(4) != null
                || m.group(2).equals("fell into the void") || m.group(2).equals("died"))) {
            // Examples: "Steve died." gives Steve, no killer and no final; "Steve fell into the
            // void. FINAL KILL!" gives a final kill with no killer.
            return new Kill(m.group(1), m.group(3), m.group(4) != null);
        }
        // Lines that fit none of the forms, plain chat included, give null.
        return null;
    }

    /** "Steve has joined (5/8)!": the name and how many are in now. */
    public static final class PlayerJoined extends ChatEvent {
        public final String name;
        /**
         * The number before the slash, counting the player who just joined.
         */
        public final int count;

        PlayerJoined(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /** "Steve has quit!" */
    public static final class PlayerQuit extends ChatEvent {
        public final String name;

        PlayerQuit(String name) {
            this.name = name;
        }
    }

    /** The start banner: the game is on. */
    public static final class GameStarted extends ChatEvent {
    }

    /** A death; killer is null when nobody gets the kill. */
    public static final class Kill extends ChatEvent {
        public final String victim;
        public final String killer;
        /**
         * True only when the line ended with " FINAL KILL!".
         */
        public final boolean finalKill;

        Kill(String victim, String killer, boolean finalKill) {
            this.victim = victim;
            this.killer = killer;
            this.finalKill = finalKill;
        }
    }
}
