// Stand-in for the servers the mod calls, never shipped: the Lookout API, Urchin's tag lookup and
// the Mojang name lookup, served over HTTPS on 127.0.0.1:443.
package fr.elnonia.stubs.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import fr.elnonia.shaded.gson.JsonArray;
import fr.elnonia.shaded.gson.JsonElement;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonParser;
import fr.elnonia.shaded.gson.JsonPrimitive;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

/**
 * One HTTPS server on loopback for every host name the mod calls, routed by path (the three
 * services' paths do not collide). Stats, ranked stats, Urchin tags and keys, Mojang names, link
 * and team state, flags, badges, cheaters, the latest version and Lookout users come from the
 * players data file; what clients post is kept in memory where an endpoint reads it back (posts
 * nothing reads, such as reports, are checked and dropped). Runs as a program ({@link #main}) or inside a test JVM ({@link #start}).
 */
public final class Services implements HttpHandler {

    /** The hosts of LookoutConfig.DEFAULT_API and PREVIEW_API, UrchinApi.HOST and Mojang's API. */
    static final List<String> HOSTS = List.of("api.overlay.example", "preview-api.overlay.example",
            "api.urchin.gg", "api.mojang.com");
    private static final char[] PASS = "lookout".toCharArray();
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A refusal with its HTTP status. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private final JsonObject data;
    private final Map<String, JsonObject> byUuid = new HashMap<>();
    private final Map<String, JsonObject> byName = new HashMap<>();
    private final Set<String> users = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    /** Path and caller -> {minute, requests in it}. */
    private final Map<String, long[]> calls = new HashMap<>();
    /** Map -> voter install -> build limit. */
    private final Map<String, Map<String, Integer>> heights = new TreeMap<>();
    private final Map<String, Integer> pings = new HashMap<>();
    private final Map<String, JsonElement> profiles = new HashMap<>();
    private final Map<String, List<JsonObject>> partyFlags = new HashMap<>();
    private final Map<String, JsonObject> teamRoles = new HashMap<>();
    private final Map<String, List<JsonObject>> teamCalls = new HashMap<>();
    /** Lower-case nick -> install -> checks flagged. */
    private final Map<String, Map<String, Set<String>>> community = new HashMap<>();
    private final Map<String, JsonObject> cards = new HashMap<>();

    private Services(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("players")) {
            JsonObject p = e.getAsJsonObject();
            byUuid.put(hex(p.get("uuid").getAsString()), p);
            byName.put(p.get("name").getAsString().toLowerCase(Locale.ROOT), p);
            if (flag(p, "lookout")) users.add(hex(p.get("uuid").getAsString()));
        }
    }

    /** Args: the players data file and a work folder. Serves until killed. */
    public static void main(String[] args) throws Exception {
        Path work = Paths.get(args[1]).toAbsolutePath();
        start(Paths.get(args[0]), work);
        System.out.println("-Djdk.net.hosts.file=" + work.resolve("hosts")
                + " -Djavax.net.ssl.trustStore=" + work.resolve("services.jks"));
    }

    /**
     * Serves on 127.0.0.1:443 until closed. The work folder gets the keystore (made once with the
     * JDK's keytool; it is also the clients' trust store, read without a password) and the hosts
     * file mapping the host names to 127.0.0.1.
     */
    public static Closeable start(Path dataFile, Path work) throws Exception {
        Files.createDirectories(work);
        Path store = work.resolve("services.jks");
        if (!Files.exists(store)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOSTS.get(0), "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                    "-storetype", "JKS", "-keystore", store.toString(),
                    "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed for " + store);
        }
        // localhost stays resolvable for anything else in a JVM that reads only this file.
        Files.writeString(work.resolve("hosts"), "127.0.0.1 " + String.join(" ", HOSTS) + " localhost\n");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Services(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject()));
        // The default executor is the one dispatcher thread, so the state needs no locking.
        server.start();
        return () -> server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        JsonElement answer = null;
        try {
            answer = route(ex, path);
            status = answer == null ? 404 : 200;
        } catch (Refused r) {
            status = r.status;
        } catch (RuntimeException e) {
            // Unreadable JSON or a missing or mistyped field.
            status = 400;
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + status);
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        }
    }

    private JsonElement route(HttpExchange ex, String path) throws IOException {
        limit(path, ex.getRemoteAddress().getAddress().getHostAddress());
        if (path.startsWith("/users/profiles/minecraft/")) {
            // Only names in the players data file resolve here, matched without regard to case,
            // and any other name gets 404 with an empty body; Mojang's API resolves every existing
            // Minecraft account name.
            JsonObject p = byName.get(path.substring(26).toLowerCase(Locale.ROOT));
            return p == null ? null : object("id", hex(p.get("uuid").getAsString()), "name", p.get("name"));
        }
        if (path.equals("/v3/player/tags")) return urchin(ex);
        if (path.equals("/v1/flags")) return remote();
        if (path.equals("/v1/rbw/leaderboard")) return object("boards", boards());
        if (path.startsWith("/v1/profile/")) {
            JsonElement settings = profiles.get(path.substring(12));
            return settings == null ? null : object("settings", settings);
        }
        if (path.startsWith("/v1/game-card/") && ex.getRequestMethod().equals("GET")) return cards.get(path.substring(14));
        JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (path.startsWith("/v1/game-card/") && path.endsWith("/replay")) {
            JsonObject card = cards.get(path.substring(14, path.length() - 7));
            if (card == null) return null;
            for (String k : List.of("replay", "result", "ranked")) if (in.has(k)) card.add(k, in.get(k));
            return new JsonObject();
        }
        long now = System.currentTimeMillis();
        switch (path) {
            case "/v1/players": return object("players", players(in.getAsJsonArray("uuids")));
            case "/v1/rbw": return object("players", rbw(in.getAsJsonArray("names")));
            case "/v1/report": {
                if (str(in, "player").isEmpty() || in.getAsJsonArray("cheats").size() == 0
                        || !hex(str(in, "reporter")).matches("[0-9a-f]{32}")) throw new Refused(400);
                return object("status", "ok");
            }
            case "/v1/me": {
                JsonObject p = byUuid.get(hex(str(in, "uuid")));
                return object("linked", p != null && flag(p, "linked"), "team", p != null && flag(p, "team"),
                        "notices", p != null && p.has("notices") ? p.get("notices") : new JsonArray());
            }
            case "/v1/hello": {
                if (in.get("show").getAsBoolean()) users.add(hex(str(in, "uuid")));
                else users.remove(hex(str(in, "uuid")));
                return new JsonObject();
            }
            case "/v1/lookout-users": {
                JsonArray out = new JsonArray();
                for (JsonElement e : in.getAsJsonArray("uuids")) if (users.contains(hex(e.getAsString()))) out.add(e);
                return object("users", out);
            }
            case "/v1/testers": {
                JsonObject p = byUuid.get(hex(str(in, "uuid")));
                return object("tester", p != null && flag(p, "tester"));
            }
            case "/v1/heights": {
                heights.computeIfAbsent(str(in, "map"), k -> new HashMap<>()).put(install(ex), in.get("limit").getAsInt());
                return new JsonObject();
            }
            case "/v1/ping": {
                int ms = in.get("ms").getAsInt();
                if (ms <= 0 || ms > 2000) throw new Refused(400);
                install(ex);
                pings.put(hex(str(in, "uuid")), ms);
                return new JsonObject();
            }
            case "/v1/ping/forget": {
                install(ex);
                pings.remove(hex(str(in, "uuid")));
                return new JsonObject();
            }
            case "/v1/pings": {
                JsonArray asked = in.getAsJsonArray("uuids");
                if (asked.size() > 32) throw new Refused(400);
                JsonObject out = new JsonObject();
                for (JsonElement e : asked) {
                    Integer ms = pings.get(hex(e.getAsString()));
                    if (ms != null) out.add(hex(e.getAsString()), object("last", ms));
                }
                return object("pings", out);
            }
            case "/v1/profile": {
                if (!in.get("settings").isJsonObject()) throw new Refused(400);
                String code = id(CODE_CHARS, 6, profiles.keySet());
                profiles.put(code, in.get("settings"));
                return object("code", code);
            }
            case "/v1/party/flag": {
                JsonObject row = object("name", str(in, "name"), "check", str(in, "check"), "by", str(in, "by"), "at", now);
                partyFlags.computeIfAbsent(str(in, "party"), k -> new ArrayList<>()).add(row);
                return new JsonObject();
            }
            case "/v1/party/flags":
                return object("flags", since(partyFlags.get(str(in, "party")), in.get("since").getAsLong()));
            case "/v1/team/role": {
                teamRoles.computeIfAbsent(str(in, "team"), k -> new JsonObject()).addProperty(str(in, "name"),
                        in.get("role").getAsInt());
                return new JsonObject();
            }
            case "/v1/team/call": {
                JsonObject row = object("by", str(in, "by"), "call", str(in, "call"), "at", now);
                teamCalls.computeIfAbsent(str(in, "team"), k -> new ArrayList<>()).add(row);
                return new JsonObject();
            }
            case "/v1/team": {
                JsonObject roles = teamRoles.get(str(in, "team"));
                return object("roles", roles == null ? new JsonObject() : roles,
                        "calls", since(teamCalls.get(str(in, "team")), in.get("since").getAsLong()));
            }
            case "/v1/bug": {
                str(in, "report");
                return new JsonObject();
            }
            case "/v1/milestone": {
                if (in.get("star").getAsInt() <= 0) throw new Refused(400);
                return new JsonObject();
            }
            case "/v1/community/flag": {
                if (!str(in, "install").matches("[0-9a-f]{32}")) throw new Refused(400);
                community.computeIfAbsent(str(in, "name").toLowerCase(Locale.ROOT), k -> new HashMap<>())
                        .computeIfAbsent(str(in, "install"), k -> new HashSet<>()).add(str(in, "check"));
                return new JsonObject();
            }
            case "/v1/community/flags": {
                JsonObject out = new JsonObject();
                for (JsonElement e : in.getAsJsonArray("names")) {
                    Map<String, Set<String>> by = community.get(e.getAsString().toLowerCase(Locale.ROOT));
                    if (by == null) continue;
                    Set<String> checks = new TreeSet<>();
                    by.values().forEach(checks::addAll);
                    JsonArray list = new JsonArray();
                    checks.forEach(list::add);
                    out.add(e.getAsString(), object("count", by.size(), "checks", list));
                }
                return object("flags", out);
            }
            case "/v1/game-card": {
                if (!in.get("card").isJsonObject()) throw new Refused(400);
                String id = id(ID_CHARS, 10, cards.keySet());
                cards.put(id, in);
                return object("url", "https://" + ex.getRequestHeaders().getFirst("Host") + "/v1/game-card/" + id);
            }
            case "/v1/week": {
                install(ex);
                return new JsonObject();
            }
            default:
                return null;
        }
    }

    /** 429 past the data file's perMinute requests to one path from one caller. */
    private void limit(String path, String caller) {
        long minute = System.currentTimeMillis() / 60000;
        long[] c = calls.computeIfAbsent(path + " " + caller, k -> new long[2]);
        if (c[0] != minute) {
            c[0] = minute;
            c[1] = 0;
        }
        if (++c[1] > data.get("perMinute").getAsInt()) throw new Refused(429);
    }

    private JsonObject players(JsonArray uuids) {
        if (uuids.size() == 0 || uuids.size() > 16) throw new Refused(400);
        JsonObject out = new JsonObject();
        for (JsonElement e : uuids) {
            JsonObject p = byUuid.get(hex(e.getAsString()));
            // Unknown to the data file means never played: what a nick looks like.
            out.add(e.getAsString(), p == null || !p.has("stats") ? object("status", "not_found")
                    : object("status", "ok", "stats", p.get("stats")));
        }
        return out;
    }

    private JsonObject rbw(JsonArray names) {
        JsonObject out = new JsonObject();
        for (JsonElement e : names) {
            JsonObject p = byName.get(e.getAsString().toLowerCase(Locale.ROOT));
            out.add(e.getAsString(), p == null || !p.has("rbw") ? object("status", "none")
                    : object("status", "ok", "stats", p.get("rbw")));
        }
        return out;
    }

    private JsonElement urchin(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-API-Key");
        boolean known = false;
        for (JsonElement k : data.getAsJsonArray("urchinKeys")) known |= k.getAsString().equals(key);
        if (!known) throw new Refused(401);
        String query = ex.getRequestURI().getQuery();
        JsonObject p = query == null ? null : byUuid.get(hex(query.replaceFirst("^(.*&)?player=([^&]*).*$", "$2")));
        if (p == null || !p.has("urchin") || p.getAsJsonArray("urchin").size() == 0) throw new Refused(404);
        return object("uuid", hex(p.get("uuid").getAsString()), "tags", p.get("urchin"));
    }

    /** The /v1/flags payload: the data file's flags and latest version, its players' badges and
     *  verified cheats, and the build limit most voted per map. */
    private JsonObject remote() {
        JsonObject badges = new JsonObject();
        JsonObject cheaters = new JsonObject();
        for (JsonObject p : byUuid.values()) {
            if (p.has("badge")) badges.add(hex(p.get("uuid").getAsString()), p.get("badge"));
            if (p.has("cheater")) cheaters.add(p.get("name").getAsString(), p.get("cheater"));
        }
        JsonObject voted = new JsonObject();
        for (Map.Entry<String, Map<String, Integer>> e : heights.entrySet()) {
            Map<Integer, Integer> count = new HashMap<>();
            for (int limit : e.getValue().values()) count.merge(limit, 1, Integer::sum);
            voted.addProperty(e.getKey(), Collections.max(count.entrySet(), Map.Entry.comparingByValue()).getKey());
        }
        return object("flags", data.get("flags"), "badges", badges, "cheaters", cheaters,
                "latest", data.get("latest"), "heights", voted);
    }

    /** The leaderboards the client offers, ranked ones from the players' rbw stats and Hypixel ones
     *  from their stats, best first, at most 100 rows each. */
    private JsonObject boards() {
        Map<String, ToDoubleFunction<JsonObject>> ranked = new LinkedHashMap<>();
        for (String f : List.of("elo", "wins", "mvps", "streak", "peakElo", "losses")) ranked.put(f, s -> num(s, f));
        ranked.put("winLossRatio", s -> num(s, "losses") == 0 ? num(s, "wins") : num(s, "wins") / num(s, "losses"));
        ranked.put("gamesPlayed", s -> num(s, "wins") + num(s, "losses"));
        Map<String, String> hypixel = Map.of("hx_level", "star", "hx_wins", "wins", "hx_finals", "finalKills",
                "hx_beds", "bedsBroken", "hx_kills", "kills");
        JsonObject out = new JsonObject();
        ranked.forEach((board, value) -> out.add(board, board("rbw", value)));
        hypixel.forEach((board, field) -> out.add(board, board("stats", s -> num(s, field))));
        return out;
    }

    private JsonArray board(String part, ToDoubleFunction<JsonObject> value) {
        List<JsonObject> on = new ArrayList<>();
        for (JsonObject p : byUuid.values()) if (p.has(part)) on.add(p);
        on.sort(Comparator.comparingDouble((JsonObject p) -> value.applyAsDouble(p.getAsJsonObject(part))).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject p : on.subList(0, Math.min(100, on.size()))) {
            JsonObject s = p.getAsJsonObject(part);
            JsonObject row = object("pos", rows.size() + 1, "name", p.get("name"), "value", value.applyAsDouble(s));
            if (part.equals("rbw")) {
                for (String f : List.of("elo", "rank", "wins", "losses", "mvps", "streak")) if (s.has(f)) row.add(f, s.get(f));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Rows posted after since (epoch ms). */
    private static JsonArray since(List<JsonObject> rows, long since) {
        JsonArray out = new JsonArray();
        if (rows != null) for (JsonObject r : rows) if (r.get("at").getAsLong() > since) out.add(r);
        return out;
    }

    /** The install header, which must be 32 lower-case hex digits. */
    private static String install(HttpExchange ex) {
        String key = ex.getRequestHeaders().getFirst("X-Lookout-Install");
        if (key == null || !key.matches("[0-9a-f]{32}")) throw new Refused(400);
        return key;
    }

    private String id(String chars, int length, Set<String> taken) {
        StringBuilder id;
        do {
            id = new StringBuilder();
            while (id.length() < length) id.append(chars.charAt(random.nextInt(chars.length())));
        } while (taken.contains(id.toString()));
        return id.toString();
    }

    /** A required string field; 400 when missing. */
    private static String str(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) throw new Refused(400);
        return o.get(key).getAsString();
    }

    private static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    /** A uuid un-dashed and lower case, the form the data file is matched in. */
    private static String hex(String uuid) {
        return uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** An object from key, value pairs; values are JSON elements, strings, numbers or booleans. */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof String ? new JsonPrimitive((String) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive((Number) v));
        }
        return o;
    }
}
