/*
 * Keeps the latest Remote snapshot from the API plus a lower-cased copy of its cheater map, both
 * fetched on the executor and published through volatile fields. Each accessor copies remote into
 * a local once, so one call works on one snapshot. Before the first answer, every accessor falls
 * back: features allowed, no badge, no cheat, no version and no heights.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * What the Lookout API sets from afar ({@code GET /v1/flags}): the feature switches, the badges,
 * the verified cheaters, the latest version and the build heights players voted. Fetched on the
 * executor, read on the game thread.
 */
final class RemoteFlags {
    private final LookoutApi api;
    private final Executor executor;
    /** Null until the first answer. */
    private volatile LookoutApi.Remote remote;
    /** The verified cheats by lower-case name, since names are matched ignoring case. */
    private volatile Map<String, String> cheaters = Collections.emptyMap();

    RemoteFlags(LookoutApi api, Executor executor) {
        this.api = api;
        this.executor = executor;
    }

    /** Fetches the flags again. */
    void refresh() {
        executor.execute(() -> {
            LookoutApi.Remote r = api.remote();
            Map<String, String> byName = new HashMap<>();
            // Names that differ only in case collapse to one key, and the later one in iteration
            // overwrites the earlier.
            r.cheaters.forEach((name, cheat) -> byName.put(name.toLowerCase(Locale.ROOT), cheat));
            cheaters = byName;
            // cheaters is written before remote, so a thread that reads the new remote and then
            // cheaters sees the cheaters from this fetch or a later one.
            remote = r;
        });
    }

    /**
     * Whether a feature may run. Only an explicit false turns it off: the switches are there to
     * stop a feature, so an unreachable API or an unknown key never takes one away.
     */
    boolean allowed(String key) {
        LookoutApi.Remote r = remote;
        // With flags {alerts=false}, allowed("alerts") is false, while a true value, a missing key
        // or a null remote all give true.
        return r == null || !Boolean.FALSE.equals(r.flags.get(key));
    }

    /** The player's badge (e.g. DEV), null for none. The API keys badges by the un-dashed uuid. */
    String badge(UUID uuid) {
        LookoutApi.Remote r = remote;
        return r == null ? null : r.badges.get(uuid.toString().replace("-", ""));
    }

    /** The cheat the player was verified using, null for none. */
    String verifiedCheat(String name) {
        return cheaters.get(name.toLowerCase(Locale.ROOT));
    }

    /** The newest released version, null while unknown. */
    String latest() {
        LookoutApi.Remote r = remote;
        return r == null ? null : r.latest;
    }

    /** The voted build limits by height key; a new map object after each fetch. */
    Map<String, Integer> heights() {
        LookoutApi.Remote r = remote;
        return r == null ? Collections.<String, Integer>emptyMap() : r.heights;
    }
}
