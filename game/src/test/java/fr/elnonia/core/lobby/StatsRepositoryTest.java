/*
 * Runs StatsRepository against a local HTTP server for /v1/players and a scripted Mojang
 * transport. It checks batching, caching, placeholder results on failure, and name lookups. The
 * server records each batch and can answer normally, with 429, or with non-JSON. Runnable::run
 * makes work run on the calling thread, so results exist as soon as request returns.
 */
package fr.elnonia.core.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import fr.elnonia.core.api.HttpTransport;
import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.api.UrlTransport;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.shaded.gson.JsonElement;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatsRepositoryTest {
    private static final UUID ALEX = UUID.fromString("0f2b4c6d-8e9f-4a1b-9c2d-3e4f5a6b7c8d");

    private HttpServer server;
    /** What /v1/players answers: ok, 429 or bad (not JSON). */
    private volatile String mode = "ok";
    /**
     * Size of each batch received, in order. Its length also numbers the batches, and the server
     * writes that number back as the star.
     */
    private final List<Integer> batches = new ArrayList<>();
    /**
     * Names the Mojang transport was asked for, taken from the last path segment.
     */
    private final List<String> mojangAsked = new ArrayList<>();
    private StatsRepository repo;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back when the API URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/players", x -> {
            JsonObject asked = new JsonParser().parse(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            batches.add(asked.getAsJsonArray("uuids").size());
            JsonObject players = new JsonObject();
            for (JsonElement u : asked.getAsJsonArray("uuids")) {
                // the uuid ending in 0 never played: a nick
                players.add(u.getAsString(), new JsonParser().parse(u.getAsString().endsWith("0")
                        ? "{\"status\":\"not_found\"}" : "{\"status\":\"ok\",\"stats\":{\"star\":" + batches.size() + "}}"));
            }
            byte[] body = ("ok".equals(mode) ? "{\"players\":" + players + "}" : "bad".equals(mode) ? "<html>" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            // Only 429 mode changes the status code. Bad mode answers 200 with a non-JSON body.
            x.sendResponseHeaders("429".equals(mode) ? 429 : 200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LookoutApi api = new LookoutApi("http://127.0.0.1:" + server.getAddress().getPort() + "/", "test", new UrlTransport());
        // Mojang knows Alex only
        MojangNames mojang = new MojangNames((method, url, headers, body) -> {
            mojangAsked.add(url.substring(url.lastIndexOf('/') + 1));
            return url.endsWith("/Alex") ? new HttpTransport.Response(200,
                    "{\"id\":\"0f2b4c6d8e9f4a1b9c2d3e4f5a6b7c8d\",\"name\":\"Alex\"}") : new HttpTransport.Response(404, "");
        });
        repo = new StatsRepository(api, mojang, Runnable::run);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static List<LobbyPlayer> lobby(int n) {
        List<LobbyPlayer> out = new ArrayList<>();
        // The server treats a uuid ending in 0 as not found. Here that is P0, and also P16,
        // because 16 is hex 10.
        for (int i = 0; i < n; i++) out.add(new LobbyPlayer(new UUID(1, i), "P" + i, 'f', "", 0, false, false, 20));
        return out;
    }

    @Test
    void batchesOfSixteenAnsweredOnce() {
        List<LobbyPlayer> players = lobby(20);
        // Twenty players go out as 16 then 4. The second request for the same players sends
        // nothing.
        repo.request(players);
        repo.request(players);
        assertEquals(List.of(16, 4), batches);
        assertTrue(repo.result(new UUID(1, 0)).isNotFound());
        assertEquals(1, repo.result(new UUID(1, 3)).stats.star);
        assertEquals(2, repo.result(new UUID(1, 19)).stats.star);
        // Good stats answers mean Mojang is never asked.
        assertTrue(mojangAsked.isEmpty());
    }

    @Test
    void placeholdersWhenTheApiFails() {
        List<LobbyPlayer> players = lobby(2);
        mode = "429";
        repo.request(players);
        PlayerResult r = repo.result(new UUID(1, 1));
        // A 429 gives an unavailable placeholder with reason rate_limited.
        assertEquals("unavailable rate_limited", r.status + " " + r.reason);
        // the names are checked with Mojang so nicks can still be told
        assertEquals(List.of("P0", "P1"), mojangAsked);
        // Mojang answers are found by name regardless of case, so p1 finds P1, which Mojang did
        // not know.
        assertFalse(repo.mojang("p1").exists);
        // asked again only after a while
        repo.request(players);
        assertEquals(1, batches.size());

        // A fresh repository whose Mojang transport always answers 503. Its base URL has no
        // trailing slash.
        repo = new StatsRepository(new LookoutApi("http://127.0.0.1:" + server.getAddress().getPort(), "test",
                new UrlTransport()), new MojangNames((m, u, h, b) -> new HttpTransport.Response(503, "")), Runnable::run);
        mode = "bad";
        repo.request(players);
        assertEquals("upstream_error", repo.result(new UUID(1, 1)).reason);
        // A failed Mojang call stores no answer, so mojang returns null rather than a not-found
        // result.
        assertNull(repo.mojang("P1"));
        // With the server stopped the connection fails, and the reason becomes offline.
        server.stop(0);
        repo.request(lobby(3).subList(2, 3));
        assertEquals("offline", repo.result(new UUID(1, 2)).reason);
    }

    @Test
    void nameLookups() {
        List<String> answers = new ArrayList<>();
        StatsRepository.NameLookup record = (name, uuid, result, exists) ->
                answers.add(name + " " + uuid + " " + (result == null ? null : result.status) + " " + exists);
        repo.lookupName("Alex", record);
        repo.lookupName("Nobody", record);
        // Alex resolves through Mojang and then gets stats with status ok. Nobody gets a 404, so
        // there is no uuid and no result, and exists is false.
        assertEquals(List.of("Alex " + ALEX + " ok true", "Nobody null null false"), answers);
        assertTrue(repo.mojang("ALEX").exists);
    }
}
