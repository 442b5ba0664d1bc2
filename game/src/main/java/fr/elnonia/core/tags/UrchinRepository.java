/*
 * Caches Urchin tags per uuid and fetches the missing ones on the executor. tags and waitingFor
 * both go through ask, which starts at most one fetch per uuid. fetch writes an answer, the
 * refused flag or a retry time into state shared with the game thread through concurrent
 * collections and volatiles. useKey resets that state when the key changes.
 */
package fr.elnonia.core.tags;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Urchin tags per player uuid, fetched with the user's key on the executor the first time a player
 * is read, and answered from memory after. Read on the game thread.
 */
public final class UrchinRepository {
    /** A failed lookup is tried again after this long. */
    private static final long RETRY_MS = 60_000;

    private final UrchinApi api;
    private final Executor executor;
    private volatile String key = "";
    private volatile boolean refused;
    private volatile boolean worked;
    private final Map<String, List<UrchinTag>> answers = new ConcurrentHashMap<>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> retryAt = new ConcurrentHashMap<>();

    public UrchinRepository(UrchinApi api, Executor executor) {
        this.api = api;
        this.executor = executor;
    }

    /** The key to send; "" turns the lookups off. A new key starts over. */
    public void useKey(String key) {
        // Nothing resets for the same key, so repeated calls keep the cached answers.
        if (key.equals(this.key)) return;
        this.key = key;
        refused = false;
        worked = false;
        // With answers cleared, every player is fetched again under the new key, and fetches still
        // running for the old key drop their results in fetch.
        answers.clear();
        retryAt.clear();
    }

    /** The player's tags; none while unknown. */
    public List<UrchinTag> tags(String uuid) {
        ask(uuid);
        return answers.getOrDefault(uuid, Collections.<UrchinTag>emptyList());
    }

    /** Whether any of these players' tags are still being fetched. */
    public boolean waitingFor(Collection<String> uuids) {
        boolean waiting = false;
        for (String uuid : uuids) {
            // Uses |= rather than a short-circuit, so a fetch starts for every uuid and not only
            // for those before the first one still waiting.
            waiting |= ask(uuid);
        }
        return waiting;
    }

    /** Urchin refused the key (401 or 403). */
    public boolean keyRefused() {
        return refused;
    }

    /** A lookup with the key has been answered. */
    public boolean worked() {
        return worked;
    }

    /** Starts the lookup when due; true while it runs. */
    private boolean ask(String uuid) {
        // A refused key stops all lookups until useKey is given a different key.
        if (key.isEmpty() || refused || answers.containsKey(uuid)) return false;
        Long at = retryAt.get(uuid);
        // inFlight.add returns false when a fetch for this uuid is already running, so two callers
        // never start two fetches.
        if ((at == null || System.currentTimeMillis() >= at) && inFlight.add(uuid)) {
            // Captured so fetch can tell whether the key changed while it ran.
            String k = key;
            executor.execute(() -> fetch(uuid, k));
        }
        return inFlight.contains(uuid);
    }

    private void fetch(String uuid, String k) {
        try {
            UrchinApi.Result r = api.tags(uuid, k);
            // An answer for a key since replaced says nothing about the new one.
            if (!k.equals(key)) return;
            if (r.invalidKey) {
                refused = true;
            } else {
                answers.put(uuid, r.tags);
                worked = true;
            }
        } catch (IOException e) {
            // An IOException stores no answer, only a retry time, so ask leaves that uuid alone
            // until RETRY_MS has passed.
            retryAt.put(uuid, System.currentTimeMillis() + RETRY_MS);
        } finally {
            // Removed only after the answer is stored, so ask never sees a uuid that is neither in
            // flight nor answered during a successful fetch.
            inFlight.remove(uuid);
        }
    }
}
