/*
 * Wraps a JSON-over-HTTP service behind typed methods. Each public call builds a JSON body with
 * the shaded Gson, sends it through the shared HttpTransport, and turns the status and body into a
 * value, a placeholder or a null instead of throwing. The constructor builds two header sets once:
 * a base set for most calls, and a copy carrying the install id that only the flags fetch uses.
 * Each POST copies the base set to add Content-Type and, for keyed calls, an install header. The
 * helpers postJson, getJson and postWithKey serve the smaller endpoints, while players, rbw,
 * remote and pings parse their replies by hand, and communityFlags also refills the public
 * communityChecks map as a side effect.
 */
package fr.elnonia.core.api;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonArray;
import fr.elnonia.shaded.gson.JsonElement;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonParseException;
import fr.elnonia.shaded.gson.JsonParser;
import fr.elnonia.shaded.gson.JsonPrimitive;
import fr.elnonia.shaded.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Client for the LookOut HTTP API: batched lookups, flags, reports and the
 * related endpoints. Built on an {@link HttpTransport}.
 */
public final class LookoutApi {

    /**
     * Upper bound on uuids per players call; players rejects larger or empty batches rather than
     * splitting them.
     */
    public static final int MAX_BATCH = 16;
    /**
     * Gson type for the players object, decoded as a map keyed by the uuid strings in the reply.
     */
    private static final Type PLAYERS_TYPE = new TypeToken<Map<String, PlayerResult>>() {
    }.getType();
    /**
     * Type for the flags section, mapping each flag name to its boolean.
     */
    private static final Type FLAGS_TYPE = new TypeToken<Map<String, Boolean>>() {
    }.getType();
    /**
     * String-to-string map type, reused by remote for both the badges and the cheaters sections.
     */
    private static final Type BADGES_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    /**
     * Kept without a trailing slash, so appending paths such as "/v1/flags" does not produce a
     * double slash.
     */
    private final String baseUrl;
    private final HttpTransport http;
    /**
     * Read-only base headers; every call that needs extra headers copies this map first, since put
     * on the unmodifiable view throws.
     */
    private final Map<String, String> headers;
    /**
     * Base headers plus the install id when it is valid; only remote sends this set.
     */
    private final Map<String, String> flagHeaders;
    private final Gson gson = new Gson();

    /**
     * Delegates with a null install id, so the flags request carries only the base headers.
     */
    public LookoutApi(String baseUrl, String clientId, HttpTransport http) {
        this(baseUrl, clientId, http, null);
    }

    /** installId: 32-hex install id, sent on /flags when valid. */
    public LookoutApi(String baseUrl, String clientId, HttpTransport http, String installId) {
        // Strips exactly one trailing slash, so a base ending in "//" still keeps one.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.http = http;
        Map<String, String> h = new HashMap<String, String>();
        h.put("X-Lookout-Client", clientId);
        h.put("User-Agent", "Lookout/" + clientId + " (Minecraft 1.8.9; +https://modsite.example)");
        h.put("Accept", "application/json");
        this.headers = Collections.unmodifiableMap(h);
        // The copy is taken before the install id is added, so the base headers stay without it.
        Map<String, String> fh = new HashMap<String, String>(h);
        // The id must be exactly 32 lowercase hex characters; uppercase or dashed ids are left out
        // of the flag headers rather than normalised.
        if (installId != null && installId.matches("[0-9a-f]{32}")) fh.put("X-Lookout-Install", installId);
        this.flagHeaders = Collections.unmodifiableMap(fh);
    }

    /** Looks up 1..16 uuids. Failures come back as rate_limited/offline/upstream_error
     *  placeholders for every requested uuid. */
    public Map<String, PlayerResult> players(Collection<String> uuids) {
        // Copies into a list so the size can be checked and the order fixed for fillMissing;
        // duplicates are not removed here but collapse into one key in the result.
        List<String> batch = new ArrayList<String>(uuids);
        // Validation runs before any network call, so 0 or 17 uuids throw instead of producing
        // placeholders.
        if (batch.isEmpty() || batch.size() > MAX_BATCH) throw new IllegalArgumentException("1.." + MAX_BATCH + " uuids");
        // headers is unmodifiable, so a mutable copy is needed to add the Content-Type.
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        body.add("uuids", gson.toJsonTree(batch));
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/players", postHeaders, gson.toJson(body));
            if (res.status == 200) {
                // A body that is not a JSON object throws IllegalStateException here, which the
                // catch below maps to upstream_error.
                JsonObject json = new JsonParser().parse(res.body).getAsJsonObject();
                // Gson gives null when the players field is absent, which falls through to the
                // all-placeholder path.
                Map<String, PlayerResult> players = gson.fromJson(json.get("players"), PLAYERS_TYPE);
                // Uuids the server left out, or returned without a status, get upstream_error
                // placeholders, so the caller receives one entry per requested uuid.
                if (players != null) return fillMissing(batch, players, "upstream_error");
            }
            // Any non-200 status, or a 200 without players, yields placeholders for the whole
            // batch; only 429 is told apart, as rate_limited.
            return fillMissing(batch, new LinkedHashMap<String, PlayerResult>(),
                    res.status == 429 ? "rate_limited" : "upstream_error");
        } catch (IOException e) {
            // Transport failures are reported as offline, distinct from the server-side reasons
            // above.
            return fillMissing(batch, new LinkedHashMap<String, PlayerResult>(), "offline");
        } catch (JsonParseException | IllegalStateException e) {
            return fillMissing(batch, new LinkedHashMap<String, PlayerResult>(), "upstream_error");
        }
    }

    /** RBW stats by name in one POST. Null on failure; a null value means the player has no stats. */
    public Map<String, RbwStats> rbw(Collection<String> names) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        // Unlike players, the names are neither counted nor normalised; the list is sent as given.
        body.add("names", gson.toJsonTree(new ArrayList<String>(names)));
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/rbw", postHeaders, gson.toJson(body));
            // Failure is signalled by null, while an empty map means the call worked but no
            // players came back.
            if (res.status != 200) return null;
            JsonObject players = new JsonParser().parse(res.body).getAsJsonObject().getAsJsonObject("players");
            Map<String, RbwStats> out = new HashMap<String, RbwStats>();
            if (players == null) return out;
            for (Map.Entry<String, JsonElement> e : players.entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                // A missing status becomes an empty string, which matches neither branch below, so
                // that player gets no key at all.
                String status = r.has("status") ? r.get("status").getAsString() : "";
                // Three outcomes per name: "ok" stores the decoded stats, "none" stores a null
                // value, and anything else is skipped, so callers need containsKey to tell "no
                // stats" from "not answered".
                if ("ok".equals(status)) out.put(e.getKey(), gson.fromJson(r.get("stats"), RbwStats.class));
                else if ("none".equals(status)) out.put(e.getKey(), null);
            }
            return out;
        } catch (IOException | JsonParseException | IllegalStateException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Delegates with an empty evidence string.
     */
    public String report(String reporterUuid, String reporterName, String player, List<String> cheats, String replay,
                         String game, String link, String note, boolean ranked) {
        return report(reporterUuid, reporterName, player, cheats, replay, game, link, note, ranked, "");
    }

    /** POST /v1/report. Returns the server's status, or rate_limited/invalid/unavailable. */
    public String report(String reporterUuid, String reporterName, String player, List<String> cheats, String replay,
                         String game, String link, String note, boolean ranked, String evidence) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        // Only the reporter uuid is normalised, e.g. "1A2B-3C" becomes "1a2b3c"; the reported
        // player is sent as given.
        body.addProperty("reporter", reporterUuid.replace("-", "").toLowerCase(Locale.ROOT));
        body.addProperty("reporterName", reporterName);
        body.addProperty("player", player);
        body.add("cheats", gson.toJsonTree(cheats));
        // Optional text fields are sent as empty strings rather than omitted, so the body always
        // carries the same keys.
        body.addProperty("replay", replay == null ? "" : replay);
        body.addProperty("game", game == null ? "" : game);
        body.addProperty("link", link == null ? "" : link);
        body.addProperty("note", note == null ? "" : note);
        // The boolean picks one of two fixed server labels.
        body.addProperty("server", ranked ? "ranked" : "hypixel");
        body.addProperty("evidence", evidence == null ? "" : evidence);
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/report", postHeaders, gson.toJson(body));
            // Statuses are checked before parsing: 429, 400 and any other non-200 code each map to
            // a fixed word without reading the body.
            if (res.status == 429) return "rate_limited";
            if (res.status == 400) return "invalid";
            if (res.status != 200) return "unavailable";
            JsonObject json = new JsonParser().parse(res.body).getAsJsonObject();
            // A 200 whose body has no status field is still reported as unavailable.
            return json.has("status") ? json.get("status").getAsString() : "unavailable";
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return "unavailable";
        }
    }

    /** One leaderboard row; fields missing from the JSON keep their defaults. */
    public static final class LbRow {
        /**
         * Gson fills these by name from each row object; numeric fields stay 0 and strings null
         * when absent.
         */
        public int pos;
        public String name;
        public double value;
        public int elo;
        public String rank;
        public int wins;
        public int losses;
        public int mvps;
        public int streak;
    }

    /**
     * Type for the boards object: each board name maps to its ordered list of rows.
     */
    private static final Type BOARDS_TYPE = new TypeToken<Map<String, List<LbRow>>>() {
    }.getType();

    /** Lookout RBW leaderboards keyed by board name. Null => unavailable. */
    public Map<String, List<LbRow>> leaderboards() {
        try {
            // A GET with no body, using the base headers unchanged.
            HttpTransport.Response res = http.send("GET", baseUrl + "/v1/rbw/leaderboard", headers, null);
            if (res.status != 200) return null;
            JsonObject json = new JsonParser().parse(res.body).getAsJsonObject();
            // Also returns null when the boards field is missing, because Gson maps an absent
            // element to null.
            return gson.fromJson(json.get("boards"), BOARDS_TYPE);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** POST /v1/me result. */
    public static final class Me {
        /**
         * Gson fills these by name; absent booleans decode as false and an absent notices list as
         * null, so notices needs a null check before iterating.
         */
        public boolean linked;
        public boolean team;
        public List<Notice> notices;
    }

    /** One report notice returned by /v1/me. */
    public static final class Notice {
        public String player;
        public String outcome;
        public String cheats;
        public String server;
    }

    /** POST /v1/me with the caller's uuid. Null when the call fails. */
    public Me me(String uuid) {
        // Delegates with no name, so the body carries only the uuid.
        return me(uuid, null);
    }

    /** Same, optionally sending the caller's name. */
    public Me me(String uuid, String name) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        // Dashes dropped and lowercased with Locale.ROOT, so the result does not depend on the
        // default locale.
        body.addProperty("uuid", uuid.replace("-", "").toLowerCase(Locale.ROOT));
        // The name key is left out entirely when null rather than sent empty.
        if (name != null) body.addProperty("name", name);
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/me", postHeaders, gson.toJson(body));
            // The body is decoded straight into Me without the JsonParser step used elsewhere;
            // only transport and JSON parse errors are caught.
            return res.status == 200 ? gson.fromJson(res.body, Me.class) : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    /** POST /v1/hello: show=true also sends the current accent colour,
     *  show=false sends the uuid and flag only. True on the server's 200. */
    public boolean hello(String uuid, boolean show) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid.replace("-", "").toLowerCase(Locale.ROOT));
        body.addProperty("show", show);
        // The mask keeps the low 24 bits, dropping any alpha byte, and %06x pads with zeros:
        // 0xFF00A0FF becomes "#00a0ff".
        if (show) body.addProperty("accent", String.format("#%06x",
                Accent.currentRgb() & 0xffffff));
        try {
            // Only the status matters; the body is never read, and only an IOException is mapped
            // to false.
            return http.send("POST", baseUrl + "/v1/hello", postHeaders, gson.toJson(body)).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** POST /v1/lookout-users: which of the given uuids are Lookout users.
     *  Null when the call fails. Uuids are sent un-dashed and lower-case. */
    public Set<String> lookoutUsers(Collection<String> uuids) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        JsonObject body = new JsonObject();
        JsonArray list = new JsonArray();
        // Each uuid is normalised before sending, so the returned set holds the server's spelling,
        // not necessarily the caller's original strings.
        for (String u : uuids) list.add(new JsonPrimitive(u.replace("-", "").toLowerCase(Locale.ROOT)));
        body.add("uuids", list);
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/lookout-users", postHeaders, gson.toJson(body));
            if (res.status != 200) return null;
            JsonObject json = new JsonParser().parse(res.body).getAsJsonObject();
            Set<String> out = new HashSet<String>();
            // A reply without a users array makes getAsJsonArray return null and the loop throw
            // NullPointerException, which the catch turns into a null result.
            for (JsonElement e : json.getAsJsonArray("users")) out.add(e.getAsString());
            return out;
        } catch (IOException | JsonParseException | IllegalStateException | NullPointerException e) {
            return null;
        }
    }

    /** Remote feature flags; an empty map when the fetch fails. */
    public Map<String, Boolean> flags() {
        // Fetches the full payload on each call and keeps only the flags; the other sections are
        // discarded.
        return remote().flags;
    }

    /** The whole /v1/flags payload. Empty maps on any failure. */
    public Remote remote() {
        try {
            // The only request that sends flagHeaders, so the install id goes to this endpoint
            // alone.
            HttpTransport.Response res = http.send("GET", baseUrl + "/v1/flags", flagHeaders, null);
            // The shared EMPTY instance is returned on failure, so callers get empty maps rather
            // than null for every section except latest.
            if (res.status != 200) return Remote.EMPTY;
            JsonObject json = new JsonParser().parse(res.body).getAsJsonObject();
            Map<String, Boolean> flags = gson.fromJson(json.get("flags"), FLAGS_TYPE);
            // Optional sections are decoded only when present; each missing one becomes an empty
            // map below.
            Map<String, String> badges = json.has("badges") ? gson.fromJson(json.get("badges"), BADGES_TYPE) : null;
            Map<String, String> cheaters = json.has("cheaters") ? gson.fromJson(json.get("cheaters"), BADGES_TYPE) : null;
            // latest is kept only when it is a JSON primitive, so an object or array there yields
            // null instead of an exception.
            String latest = json.has("latest") && json.get("latest").isJsonPrimitive() ? json.get("latest").getAsString() : null;
            // heights must be an object to be decoded; any other shape is ignored instead of
            // failing the whole fetch.
            Map<String, Integer> heights = json.has("heights") && json.get("heights").isJsonObject()
                    ? gson.fromJson(json.get("heights"), HEIGHTS_TYPE) : null;
            // Every null map is swapped for an immutable empty one, so latest is the only field
            // that can be null in the result.
            return new Remote(flags == null ? Collections.<String, Boolean>emptyMap() : flags,
                    badges == null ? Collections.<String, String>emptyMap() : badges,
                    cheaters == null ? Collections.<String, String>emptyMap() : cheaters,
                    latest,
                    heights == null ? Collections.<String, Integer>emptyMap() : heights);
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return Remote.EMPTY;
        }
    }

    /**
     * Declared after its use in remote; all static fields are initialised when the class loads,
     * before any instance method can run, so the order does not matter.
     */
    private static final Type HEIGHTS_TYPE = new TypeToken<Map<String, Integer>>() {}.getType();

    /** Community height vote for a map, sent with the voter's install id. */
    public boolean reportHeight(String map, int limit, String voter) {
        // A null map, a null voter or a voter id that is not 32 lowercase hex returns false
        // without any request.
        if (map == null || voter == null || !voter.matches("[0-9a-f]{32}")) return false;
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        // The voter id travels in the install header, not in the body.
        postHeaders.put("X-Lookout-Install", voter);
        JsonObject body = new JsonObject();
        body.addProperty("map", map);
        body.addProperty("limit", limit);
        try {
            return http.send("POST", baseUrl + "/v1/heights", postHeaders, gson.toJson(body)).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Share the ping measured for `self` (1..2000 ms). */
    public boolean sharePing(UUID self, int ms, String key) {
        // Out-of-range values are rejected before any request: 0 and 2001 return false, while 1
        // and 2000 are sent.
        if (self == null || key == null || !key.matches("[0-9a-f]{32}") || ms <= 0 || ms > 2000) return false;
        JsonObject body = new JsonObject();
        // UUID.toString is lowercase, so dropping the dashes gives the same 32-hex form used in
        // the other bodies.
        body.addProperty("uuid", self.toString().replace("-", ""));
        body.addProperty("ms", ms);
        // The key is validated here and then sent as the install header by postWithKey.
        return postWithKey("/v1/ping", body, key);
    }

    /** Withdraw the shared ping for `self`. */
    public boolean forgetPing(UUID self, String key) {
        // Same checks as sharePing, without the ping range.
        if (self == null || key == null || !key.matches("[0-9a-f]{32}")) return false;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", self.toString().replace("-", ""));
        return postWithKey("/v1/ping/forget", body, key);
    }

    /** POST a JSON body; null on any failure (caller decides the fallback). */
    private JsonObject postJson(String path, JsonObject body) {
        // A mutable copy of the read-only base headers, with Content-Type added.
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + path, postHeaders, gson.toJson(body));
            // Every non-200 status collapses to null, so callers of this helper cannot tell a
            // refusal from a network error.
            if (res.status != 200) return null;
            return new JsonParser().parse(res.body).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** GET a JSON body; null on any failure. */
    private JsonObject getJson(String path) {
        try {
            HttpTransport.Response res = http.send("GET", baseUrl + path, headers, null);
            if (res.status != 200) return null;
            // A body that is valid JSON but not an object throws inside the try and also yields
            // null.
            return new JsonParser().parse(res.body).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Share a settings snapshot; returns the short profile code, or null. */
    public String shareProfile(JsonObject settings) {
        JsonObject body = new JsonObject();
        // The settings object is embedded as given.
        body.add("settings", settings);
        JsonObject res = postJson("/v1/profile", body);
        // A 200 reply without a code field also gives null.
        return res != null && res.has("code") ? res.get("code").getAsString() : null;
    }

    /** Resolve a profile code to its settings; null if invalid, unknown or unreachable. */
    public JsonObject profile(String code) {
        // Only six-character codes of uppercase letters and the digits 2 to 9 are looked up;
        // anything else returns null without a request and keeps other text out of the URL path.
        if (code == null || !code.matches("[A-Z2-9]{6}")) return null;
        JsonObject res = getJson("/v1/profile/" + code);
        // settings must be an object; a string or array there yields null.
        return res != null && res.has("settings") && res.get("settings").isJsonObject()
                ? res.getAsJsonObject("settings") : null;
    }

    /** Party alert: POST a flag for a player to the party. True on 200. */
    public boolean partyFlag(String party, String name, String check, String by) {
        JsonObject body = new JsonObject();
        body.addProperty("party", party);
        body.addProperty("name", name);
        body.addProperty("check", check);
        body.addProperty("by", by);
        // Success means a 200 with an object body; the content of that reply is ignored.
        return postJson("/v1/party/flag", body) != null;
    }

    /** Poll a party's flags newer than since as {name, check, by, at} rows.
     *  Empty when the call fails. */
    public List<String[]> partyFlags(String party, long since) {
        // Created up front so every early return hands back an empty, mutable list.
        List<String[]> out = new ArrayList<String[]>();
        JsonObject body = new JsonObject();
        body.addProperty("party", party);
        body.addProperty("since", since);
        JsonObject res = postJson("/v1/party/flags", body);
        if (res == null || !res.has("flags")) return out;
        for (JsonElement e : res.getAsJsonArray("flags")) {
            JsonObject f = e.getAsJsonObject();
            // Each row holds four strings in the fixed order name, check, by, at, with the numeric
            // at turned into its decimal text, e.g. 1700 becomes "1700".
            out.add(new String[]{f.get("name").getAsString(), f.get("check").getAsString(),
                    f.get("by").getAsString(), String.valueOf(f.get("at").getAsLong())});
        }
        return out;
    }

    /** Team: set a member's role. False on any failure. */
    public boolean teamRole(String team, String name, int role) {
        JsonObject body = new JsonObject();
        body.addProperty("team", team);
        body.addProperty("name", name);
        body.addProperty("role", role);
        // Success means a 200 with an object body; the reply's content is not used.
        return postJson("/v1/team/role", body) != null;
    }

    /** Team: post a call. False on any failure. */
    public boolean teamCall(String team, String by, String call) {
        JsonObject body = new JsonObject();
        body.addProperty("team", team);
        body.addProperty("by", by);
        body.addProperty("call", call);
        // Same success rule as teamRole: any 200 with an object body.
        return postJson("/v1/team/call", body) != null;
    }

    /** Team state since the given value. Null when the call fails. */
    public JsonObject team(String team, long since) {
        JsonObject body = new JsonObject();
        body.addProperty("team", team);
        body.addProperty("since", since);
        // The raw reply object is returned; reading its fields is left to the caller.
        return postJson("/v1/team", body);
    }

    /** Report a bug with the user's note; only the last 59000 characters of the
     *  report are sent. True when the report landed. */
    public boolean bug(String name, String note, String report) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("note", note == null ? "" : note);
        // Keeps the tail, so a 60000-character report loses its first 1000 characters; report must
        // not be null, since its length is read.
        body.addProperty("report", report.length() > 59000 ? report.substring(report.length() - 59000) : report);
        return postJson("/v1/bug", body) != null;
    }

    /** POST /v1/testers for the given uuid. Null when the call fails. */
    public JsonObject testers(String uuid) {
        JsonObject body = new JsonObject();
        // Normalised like the other uuid bodies: dashes dropped and lowercased.
        body.addProperty("uuid", uuid.replace("-", "").toLowerCase(Locale.ROOT));
        return postJson("/v1/testers", body);
    }

    /** Report a reached star milestone. True when the API accepted it. */
    public boolean milestone(UUID self, int star, String install) {
        // The star must be positive and the install id 32 lowercase hex; otherwise false without a
        // request.
        if (self == null || install == null || !install.matches("[0-9a-f]{32}") || star <= 0) return false;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", self.toString().replace("-", ""));
        body.addProperty("star", star);
        // Here the install id goes in the body, not in a header as with postWithKey.
        body.addProperty("install", install);
        return postJson("/v1/milestone", body) != null;
    }

    /** Community cheater flag for a nick and check, sent with the install id.
     *  False when refused or unreachable. */
    public boolean communityFlag(String name, String check, String install) {
        if (install == null || !install.matches("[0-9a-f]{32}")) return false;
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("check", check);
        body.addProperty("install", install);
        // Goes through postJson, so any non-200 or unreadable reply counts as refused.
        return postJson("/v1/community/flag", body) != null;
    }

    /** Bulk community-flag lookup: nick -> {count}. The check names of each
     *  nick are stored in {@link #communityChecks}. */
    public Map<String, int[]> communityFlags(Collection<String> names) {
        Map<String, int[]> counts = new HashMap<String, int[]>();
        // Cleared before any early return, so after a call with no names or a failed request
        // communityChecks is empty instead of holding checks from an earlier call.
        communityChecks.clear();
        if (names == null || names.isEmpty()) return counts;
        JsonArray list = new JsonArray();
        for (String n : names) list.add(new JsonPrimitive(n));
        JsonObject body = new JsonObject();
        body.add("names", list);
        JsonObject res = postJson("/v1/community/flags", body);
        if (res == null || !res.has("flags")) return counts;
        JsonObject flags = res.getAsJsonObject("flags");
        for (Map.Entry<String, JsonElement> e : flags.entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            // Each value is a one-element array holding the count at index 0.
            counts.put(e.getKey(), new int[]{f.get("count").getAsInt()});
            StringBuilder cs = new StringBuilder();
            // Check names are joined with commas, with no separator before the first: ["fly",
            // "reach"] gives "fly,reach", and no checks array gives "".
            if (f.has("checks")) for (JsonElement c : f.getAsJsonArray("checks")) cs.append(cs.length() == 0 ? "" : ",").append(c.getAsString());
            // Every nick placed in counts also gets an entry here, possibly an empty string.
            communityChecks.put(e.getKey(), cs.toString());
        }
        return counts;
    }

    /** Comma-separated check names per flagged nick (from the last communityFlags call). */
    public final Map<String, String> communityChecks = new HashMap<String, String>();

    /**
     * Build a share image via the API (POST /v1/game-card). Returns the image
     * URL, or null on any failure.
     */
    public String gameCard(JsonObject card) {
        JsonObject body = new JsonObject();
        body.add("card", card);
        JsonObject res = postJson("/v1/game-card", body);
        // A 200 reply without a url field also gives null.
        return res != null && res.has("url") ? res.get("url").getAsString() : null;
    }

    /**
     * Same as {@link #gameCard(JsonObject)} but also sends the uuid and the
     * install key when both are valid; otherwise falls back to the plain call.
     * Null when the call fails.
     */
    public String gameCard(JsonObject card, UUID self, String key) {
        // A missing uuid or an invalid key falls back to the plain call, so a bad key does not
        // block the card.
        if (self == null || key == null || !key.matches("[0-9a-f]{32}")) return gameCard(card);
        JsonObject body = new JsonObject();
        body.add("card", card);
        body.addProperty("uuid", self.toString().replace("-", ""));
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        // Uses the same install header as postWithKey, but this call needs the reply's url, so it
        // reads the body itself instead of using that helper.
        postHeaders.put("X-Lookout-Install", key);
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/game-card", postHeaders, gson.toJson(body));
            if (res.status != 200) return null;
            JsonObject o = new JsonParser().parse(res.body).getAsJsonObject();
            return o.has("url") ? o.get("url").getAsString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Attach a replay to a game card. True on 200. */
    public boolean gameReplay(String cardId, UUID self, String key, String replay) {
        // Replay only; result and ranked are passed as null, so they are left out of the body.
        return gameExtras(cardId, self, key, replay, null, null);
    }

    public boolean gameExtras(String cardId, UUID self, String key, String replay,
                                String result, JsonObject ranked) {
        // Card ids must be exactly ten ASCII letters or digits, which keeps other characters out
        // of the request path.
        if (self == null || cardId == null || !cardId.matches("[A-Za-z0-9]{10}")
                || key == null || !key.matches("[0-9a-f]{32}")) return false;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", self.toString().replace("-", ""));
        if (replay != null) body.addProperty("replay", replay);
        if (result != null) body.addProperty("result", result);
        // An empty ranked object is dropped rather than sent.
        if (ranked != null && ranked.entrySet().size() > 0) body.add("ranked", ranked);
        // All extras, not only replays, are posted to the card's replay path.
        return postWithKey("/v1/game-card/" + cardId + "/replay", body, key);
    }

    /** Send one game to the weekly feed. True on 200. */
    public boolean weekGame(UUID self, JsonObject game, String key) {
        // Same uuid and key checks as sharePing; the game object is embedded as given.
        if (self == null || key == null || !key.matches("[0-9a-f]{32}")) return false;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", self.toString().replace("-", ""));
        body.add("game", game);
        return postWithKey("/v1/week", body, key);
    }

    /**
     * Shared sender for install-keyed calls: adds the key header, posts, and reports only whether
     * the status was 200, ignoring the body.
     */
    private boolean postWithKey(String path, JsonObject body, String key) {
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        postHeaders.put("X-Lookout-Install", key);
        try {
            return http.send("POST", baseUrl + path, postHeaders, gson.toJson(body)).status == 200;
        } catch (IOException e) {
            return false;
        }
    }

    /** Shared-ping lookup for up to 32 uuids: {uuid -> last ms}. Empty when
     *  the call fails. */
    public Map<UUID, Integer> pings(Collection<UUID> uuids) {
        Map<UUID, Integer> out = new HashMap<UUID, Integer>();
        if (uuids == null || uuids.isEmpty()) return out;
        JsonArray list = new JsonArray();
        // Counts only non-null uuids, because the null check short-circuits before n++; the 33rd
        // and later uuids are dropped.
        int n = 0;
        for (UUID u : uuids) {
            if (u != null && n++ < 32) list.add(new JsonPrimitive(u.toString().replace("-", "")));
        }
        JsonObject body = new JsonObject();
        body.add("uuids", list);
        Map<String, String> postHeaders = new HashMap<String, String>(headers);
        postHeaders.put("Content-Type", "application/json");
        try {
            HttpTransport.Response res = http.send("POST", baseUrl + "/v1/pings", postHeaders, gson.toJson(body));
            if (res.status != 200) return out;
            // A missing pings object returns the empty map; a non-object body throws and is caught
            // below.
            JsonObject pings = new JsonParser().parse(res.body).getAsJsonObject().getAsJsonObject("pings");
            if (pings == null) return out;
            for (Map.Entry<String, JsonElement> e : pings.entrySet()) {
                String hex = e.getKey();
                // Keys that are not 32 lowercase hex are skipped rather than failing the whole
                // parse.
                if (!hex.matches("[0-9a-f]{32}")) continue;
                // Reinserts dashes in the 8-4-4-4-12 layout UUID.fromString expects:
                // "0123456789abcdef0123456789abcdef" becomes
                // "01234567-89ab-cdef-0123-456789abcdef".
                UUID id = UUID.fromString(hex.replaceFirst(
                        "(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
                // Only the last field of each entry is kept.
                out.put(id, e.getValue().getAsJsonObject().get("last").getAsInt());
            }
            return out;
        } catch (IOException | RuntimeException e) {
            // Returns the same map, so entries added before an exception in the loop are kept and
            // the result can be partial.
            return out;
        }
    }

    /** Everything one /v1/flags response carried. */
    public static final class Remote {
        /**
         * Shared fallback with every map empty and latest null; its maps are immutable, so callers
         * must not modify them.
         */
        static final Remote EMPTY = new Remote(Collections.<String, Boolean>emptyMap(),
                Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), null,
                Collections.<String, Integer>emptyMap());
        public final Map<String, Boolean> flags;
        public final Map<String, String> badges;
        public final Map<String, String> cheaters;
        public final String latest;
        public final Map<String, Integer> heights;

        /**
         * Package-private, so only this package builds Remote values; the maps are stored as
         * passed, without copying.
         */
        Remote(Map<String, Boolean> flags, Map<String, String> badges,
               Map<String, String> cheaters, String latest, Map<String, Integer> heights) {
            this.flags = flags;
            this.badges = badges;
            this.cheaters = cheaters;
            this.latest = latest;
            this.heights = heights;
        }
    }

    /**
     * Builds the players result in batch order from whatever the server sent.
     */
    private static Map<String, PlayerResult> fillMissing(List<String> batch, Map<String, PlayerResult> got, String reason) {
        Map<String, PlayerResult> out = new LinkedHashMap<String, PlayerResult>();
        for (String uuid : batch) {
            // The lookup uses the exact strings the caller passed, so a server key in a different
            // case or dash layout counts as missing.
            PlayerResult r = got.get(uuid);
            // An entry with a null status is treated as absent and replaced by the placeholder for
            // the given reason.
            out.put(uuid, r != null && r.status != null ? r : PlayerResult.unavailable(reason));
        }
        return out;
    }
}
