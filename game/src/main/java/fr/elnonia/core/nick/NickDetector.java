/*
 * Decides, per uuid, whether a player is nicked from the stats lookup and the Mojang name check.
 * It remembers the last firm verdict per uuid in an instance map, so a player keeps that verdict
 * while the evidence is missing.
 */
package fr.elnonia.core.nick;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tells nicked players from real accounts. A nick shows a made-up profile: Hypixel has no player
 * under its uuid, and its name has no Mojang account or belongs to another uuid.
 */
public final class NickDetector {

    public enum Verdict {
        NICKED, NOT_NICKED, UNKNOWN
    }

    /** What the Mojang name lookup said about a name. */
    public static final class MojangCheck {
        public final boolean exists;
        /** The account's uuid; null when there is no account. */
        public final UUID uuid;

        public MojangCheck(boolean exists, UUID uuid) {
            this.exists = exists;
            this.uuid = uuid;
        }
    }

    /** The last firm verdict per player, kept while the evidence is away (stats down, lookups pending). */
    private final Map<UUID, Verdict> known = new HashMap<>();

    /** Hypixel's NPCs stand in the tab list under version 2 uuids. */
    public static boolean isNpc(UUID uuid) {
        return uuid.version() == 2;
    }

    /**
     * notFound: whether Hypixel has no player under the uuid, null when the stats did not say.
     * mojang: the lookup of the name, null when there is none. The stats decide first, as they speak
     * of the uuid itself.
     */
    public Verdict verdict(UUID uuid, Boolean notFound, MojangCheck mojang) {
        // With no stats answer and Mojang reporting the name under another uuid, the verdict is
        // NICKED. A not-found from the stats gives NICKED whatever Mojang said.
        Verdict v = notFound != null ? (notFound ? Verdict.NICKED : Verdict.NOT_NICKED)
                : mojang == null ? Verdict.UNKNOWN
                : mojang.exists && uuid.equals(mojang.uuid) ? Verdict.NOT_NICKED : Verdict.NICKED;
        // UNKNOWN never overwrites a stored verdict, and a firm verdict always replaces the stored
        // one.
        if (v == Verdict.UNKNOWN) return known.getOrDefault(uuid, Verdict.UNKNOWN);
        known.put(uuid, v);
        return v;
    }
}
