/*
 * Caches ranked Bed Wars stats keyed by lower-cased name. request marks due names LOADING and
 * hands them to the executor as one batch. fetch, on the executor, records each name's stats, its
 * State and when it may be asked again. get and state read those concurrent maps from any thread,
 * and while a refresh runs get still returns the stats fetched before.
 */
package fr.elnonia.core.lobby;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.stats.RbwStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Ranked Bed Wars stats by player name (case ignored), fetched on the executor through
 * {@link LookoutApi#rbw}, one request for all the names asked at once, and read on the game thread.
 */
public final class RbwRepository {
    private static final long FRESH_MS = 10 * 60_000;
    private static final long RETRY_MS = 30_000;

    /** Where a name's ranked stats stand. */
    public enum State {
        LOADING,
        /** Stats came. */
        OK,
        /** The player has no ranked stats. */
        NONE,
        /** The lookup failed or the name was not resolved. */
        FAILED
    }

    private final LookoutApi api;
    private final Executor executor;
    private final Map<String, RbwStats> stats = new ConcurrentHashMap<>();
    private final Map<String, State> states = new ConcurrentHashMap<>();
    private final Map<String, Long> askAgainAt = new ConcurrentHashMap<>();

    public RbwRepository(LookoutApi api, Executor executor) {
        this.api = api;
        this.executor = executor;
    }

    /** Fetches the names not known yet, failed a while ago or grown old. */
    public void request(Collection<String> names) {
        long now = System.currentTimeMillis();
        List<String> due = new ArrayList<>();
        for (String name : names) {
            String key = name.toLowerCase(Locale.ROOT);
            Long at = askAgainAt.get(key);
            // Because of the &&, the put runs only once the name is due, and it claims the name. A
            // name already LOADING is not sent again, so overlapping calls cannot start two
            // fetches for it.
            if ((at == null || now >= at) && states.put(key, State.LOADING) != State.LOADING) due.add(name);
        }
        // due keeps the names as given; fetch lower-cases them again for its keys.
        if (!due.isEmpty()) executor.execute(() -> fetch(due));
    }

    private void fetch(List<String> names) {
        Map<String, RbwStats> got = api.rbw(names);
        // The server may spell the names its own way.
        Map<String, RbwStats> byKey = new HashMap<>();
        // A null answer leaves byKey empty, so every name in the batch becomes FAILED.
        if (got != null) {
            for (Map.Entry<String, RbwStats> e : got.entrySet()) byKey.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        long now = System.currentTimeMillis();
        for (String name : names) {
            String key = name.toLowerCase(Locale.ROOT);
            RbwStats s = byKey.get(key);
            // A key present with a null value means the player has no ranked stats (NONE). A key
            // absent from the answer means the lookup failed.
            State state = !byKey.containsKey(key) ? State.FAILED : s == null ? State.NONE : State.OK;
            // A failed refresh keeps the stats fetched before.
            if (state == State.OK) stats.put(key, s);
            else if (state == State.NONE) stats.remove(key);
            states.put(key, state);
            // Failures are retried after 30 seconds, and answers are refreshed after 10 minutes.
            askAgainAt.put(key, now + (state == State.FAILED ? RETRY_MS : FRESH_MS));
        }
    }

    /** The name's ranked stats; null while none are known. */
    public RbwStats get(String name) {
        return stats.get(name.toLowerCase(Locale.ROOT));
    }

    /** Where the name's stats stand; null when they were never asked. */
    public State state(String name) {
        return states.get(name.toLowerCase(Locale.ROOT));
    }
}
