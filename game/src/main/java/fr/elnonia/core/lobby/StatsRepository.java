/*
 * Caches Bed Wars stats per uuid and Mojang name checks per lower-cased name. Both are filled on
 * the executor and read from the game thread through concurrent maps. request picks the due
 * players, claims them in inFlight and splits them into batches. fetch stores each answer and
 * schedules the next ask, and on a failure it asks Mojang about the name once. lookupName handles
 * a lookup by name alone, going from Mojang's answer to the stats of the uuid it gives.
 */
package fr.elnonia.core.lobby;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.PlayerResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Bed Wars stats per player uuid, fetched on the executor through {@link LookoutApi#players} in
 * batches of at most {@link LookoutApi#MAX_BATCH} (uuids sent as 32 lower-case hex digits) and read
 * back on the game thread. A failed lookup leaves the API's unavailable placeholder, is tried again
 * after a short while, and has the player's name checked with Mojang so nicks can still be told.
 */
public final class StatsRepository {
    /** Answers are fetched again after this long, as stats move game by game. */
    private static final long FRESH_MS = 10 * 60_000;
    private static final long RETRY_MS = 30_000;

    /** The answer to a name lookup, given on the executor's thread. */
    public interface NameLookup {
        /**
         * uuid: the account's, null when there is none or the lookup failed. result: its stats,
         * null when the name has no account. exists: Mojang knows the name.
         */
        void found(String name, UUID uuid, PlayerResult result, boolean exists);
    }

    private final LookoutApi api;
    private final MojangNames mojang;
    private final Executor executor;
    private final Map<UUID, PlayerResult> results = new ConcurrentHashMap<>();
    private final Map<UUID, Long> askAgainAt = new ConcurrentHashMap<>();
    /**
     * Uuids with a fetch queued or running. request skips them, and fetch always removes its batch
     * when done.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Only answered Mojang checks are stored, so a name Mojang did not answer is asked about again
     * next time.
     */
    private final Map<String, NickDetector.MojangCheck> checks = new ConcurrentHashMap<>();

    public StatsRepository(LookoutApi api, MojangNames mojang, Executor executor) {
        this.api = api;
        this.mojang = mojang;
        this.executor = executor;
    }

    /** The stats known for the uuid; null while none came. */
    public PlayerResult result(UUID uuid) {
        return results.get(uuid);
    }

    /** What Mojang said of the name, null when it was not asked or did not answer. */
    public NickDetector.MojangCheck mojang(String name) {
        return checks.get(name.toLowerCase(Locale.ROOT));
    }

    /** Fetches the players whose stats are missing, failed a while ago or grown old. */
    public void request(Collection<LobbyPlayer> players) {
        long now = System.currentTimeMillis();
        List<LobbyPlayer> due = new ArrayList<>();
        for (LobbyPlayer p : players) {
            Long at = askAgainAt.get(p.uuid);
            // Because of the &&, inFlight.add runs only once the player is due, and it fails when
            // a fetch is already pending, so each uuid sits in at most one batch.
            if ((at == null || now >= at) && inFlight.add(p.uuid)) due.add(p);
        }
        for (int i = 0; i < due.size(); i += LookoutApi.MAX_BATCH) {
            // Each batch is a copy of its slice, at most MAX_BATCH long, with the last batch
            // holding the remainder. The task gets its own list rather than a view of due.
            List<LobbyPlayer> batch = new ArrayList<>(due.subList(i, Math.min(due.size(), i + LookoutApi.MAX_BATCH)));
            executor.execute(() -> fetch(batch));
        }
    }

    private void fetch(List<LobbyPlayer> batch) {
        Map<String, LobbyPlayer> byId = new LinkedHashMap<>();
        // The hex keys let the keys in the answer be matched back to the players that were sent.
        for (LobbyPlayer p : batch) byId.put(hex(p.uuid), p);
        try {
            Map<String, PlayerResult> got = api.players(byId.keySet());
            long now = System.currentTimeMillis();
            for (Map.Entry<String, PlayerResult> e : got.entrySet()) {
                LobbyPlayer p = byId.get(e.getKey());
                PlayerResult r = e.getValue();
                // Failed means the API neither returned stats nor said the player does not exist.
                boolean failed = !r.isOk() && !r.isNotFound();
                PlayerResult had = results.get(p.uuid);
                // A failed refresh keeps the stats fetched before.
                if (!failed || had == null || !had.isOk()) results.put(p.uuid, r);
                askAgainAt.put(p.uuid, now + (failed ? RETRY_MS : FRESH_MS));
                // The Mojang check runs inline on this executor thread, once per name, until
                // Mojang answers.
                if (failed && mojang(p.name) == null) check(p.name);
            }
        } finally {
            // This runs even when the API call throws. A player with no entry in the answer gets
            // no askAgainAt, so it is due again on the next request.
            for (LobbyPlayer p : batch) inFlight.remove(p.uuid);
        }
    }

    /** Looks a name up: its account with Mojang, then that account's stats. */
    public void lookupName(String name, NameLookup answer) {
        executor.execute(() -> {
            NickDetector.MojangCheck c = check(name);
            if (c == null) {
                // A null check means Mojang did not answer; it is reported as an unavailable
                // result with exists false.
                answer.found(name, null, PlayerResult.unavailable("offline"), false);
            } else if (!c.exists) {
                answer.found(name, null, null, false);
            } else {
                String id = hex(c.uuid);
                // get may return null when the answer lacks that uuid.
                answer.found(name, c.uuid, api.players(Collections.singletonList(id)).get(id), true);
            }
        });
    }

    private NickDetector.MojangCheck check(String name) {
        NickDetector.MojangCheck c = mojang.check(name);
        if (c != null) checks.put(name.toLowerCase(Locale.ROOT), c);
        return c;
    }

    private static String hex(UUID uuid) {
        // UUID.toString gives lower-case hex with dashes, so dropping the dashes leaves 32
        // lower-case digits.
        return uuid.toString().replace("-", "");
    }
}
