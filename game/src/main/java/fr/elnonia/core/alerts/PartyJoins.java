/*
 * Groups join lines by time and hands back groups of two or more once the joining stops. joined
 * starts a new group whenever more than the gap has passed since the last join. poll, called
 * repeatedly, returns a finished group once and then forgets it. teamMode stands apart and tells
 * from the mode key or the sidebar whether the game is a team mode.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Spots a party joining the lobby: the server brings a party in at once, so its join lines come
 * within a moment of each other, while players queueing alone trickle in.
 */
public final class PartyJoins {

    /** Joins closer together than this belong to one group. */
    static final long GAP_MS = 400L;

    private final List<String> group = new ArrayList<>();
    private long lastJoin;

    public void joined(String name, long now) {
        // Example: joins at 1000, 1200 and 1500 stay one group; a join at 2000 (500 later) starts
        // a fresh one.
        if (now - lastJoin > GAP_MS) group.clear();
        group.add(name);
        lastJoin = now;
    }

    /** The names of a group of two or more once it is complete (nobody joined for a moment); each group once. */
    public List<String> poll(long now) {
        // Right after the last join the group may still grow, so nothing is returned until the gap
        // has passed.
        if (group.isEmpty() || now - lastJoin <= GAP_MS) return Collections.emptyList();
        // A lone join is cleared without being reported.
        List<String> out = group.size() >= 2 ? new ArrayList<>(group) : Collections.<String>emptyList();
        group.clear();
        return out;
    }

    public void reset() {
        group.clear();
    }

    /**
     * A team mode by locraw's key (any Bed Wars mode but solo) or, before locraw answers, by the
     * sidebar's "Mode:" line; the lines come without codes, as the lobby keeps them.
     */
    public static boolean teamMode(List<String> sidebar, String modeKey) {
        // Example: "BEDWARS_FOUR_FOUR" is a team mode and "BEDWARS_EIGHT_ONE" is not; a key of
        // another game falls through to the sidebar.
        if (modeKey != null && modeKey.startsWith("BEDWARS_")) return !modeKey.startsWith("BEDWARS_EIGHT_ONE");
        for (String line : sidebar) {
            String plain = line.trim();
            // Six characters skip "Mode: ", so "Mode: Doubles" gives true; with no such line the
            // answer is false.
            if (plain.startsWith("Mode: ")) return !plain.substring(6).trim().equalsIgnoreCase("Solo");
        }
        return false;
    }
}
