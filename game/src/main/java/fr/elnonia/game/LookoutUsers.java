/*
 * Caches whether each lobby player is a Lookout user. ask sends every UUID not seen before in one
 * API call on the executor and stores the users as true, while isUser reads the concurrent map
 * from any thread. A player is stored as false before the request leaves, so later ask calls never
 * send them again, and a null answer leaves them false.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.lobby.LobbyPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Which players run Lookout ({@code POST /v1/lookout-users}), so the table marks them and the
 * party alert picks one sender among them. Each player is asked about once, in one request for
 * all the new ones, on the executor.
 */
final class LookoutUsers {
    private final LookoutApi api;
    private final Executor executor;
    /** Asked players: true for a user, false for anyone else, while asking or after a failure. */
    private final Map<UUID, Boolean> known = new ConcurrentHashMap<>();

    LookoutUsers(LookoutApi api, Executor executor) {
        this.api = api;
        this.executor = executor;
    }

    /** Asks about the players not asked yet. */
    void ask(Collection<LobbyPlayer> players) {
        List<UUID> fresh = new ArrayList<>();
        for (LobbyPlayer p : players) {
            // putIfAbsent returns null only on the first insertion, so a player listed twice, or
            // already seen in an earlier call, is sent once.
            if (known.putIfAbsent(p.uuid, false) == null) fresh.add(p.uuid);
        }
        if (fresh.isEmpty()) return;
        executor.execute(() -> {
            List<String> ids = new ArrayList<>();
            for (UUID u : fresh) ids.add(u.toString());
            Set<String> users = api.lookoutUsers(ids);
            // The answer names the users the way they were sent: un-dashed.
            if (users != null) {
                for (UUID u : fresh) {
                    if (users.contains(u.toString().replace("-", ""))) known.put(u, true);
                }
            }
        });
    }

    boolean isUser(UUID uuid) {
        // Absent players and players still waiting on an answer both give false.
        return Boolean.TRUE.equals(known.get(uuid));
    }
}
