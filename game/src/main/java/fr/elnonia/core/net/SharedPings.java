/*
 * Holds pings shared by other users in a static concurrent map. update stamps a batch with its
 * fetch time. shown prefers that value while it is fresh and otherwise falls back to the tab
 * list's ping.
 */
package fr.elnonia.core.net;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pings other Lookout users measured and shared themselves (see {@link SelfPing}), truer than the
 * tab list's. Filled off the game thread from the API, read by the lobby each refresh.
 */
public final class SharedPings {
    /** A shared ping is shown this long after it was fetched. */
    private static final long FRESH_MS = 60_000;
    /** uuid -> {ms, fetched at}. */
    private static final Map<UUID, long[]> PINGS = new ConcurrentHashMap<>();

    private SharedPings() {
    }

    /** Stores the pings fetched at now. */
    public static void update(Map<UUID, Integer> pings, long now) {
        for (Map.Entry<UUID, Integer> e : pings.entrySet()) {
            // Each update replaces the player's entry. Entries are never removed; they only
            // outlive FRESH_MS.
            PINGS.put(e.getKey(), new long[]{e.getValue(), now});
        }
    }

    /** The ping to show for a player: their shared one while fresh, else the tab list's. */
    public static int shown(UUID uuid, int tabPing, long now) {
        long[] p = PINGS.get(uuid);
        // Fresh means at most 60 s old: a ping fetched at 1000 ms is still shown at 61000, and the
        // tab ping is shown from 61001.
        return p != null && now - p[1] <= FRESH_MS ? (int) p[0] : tabPing;
    }
}
