package fr.elnonia.core.encounters;

import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonParseException;
import fr.elnonia.shaded.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-player ranked history: who plays with you, who you keep facing, and in which role.
 *
 * <p>Keys are case-insensitive; each entry remembers the latest spelling seen.
 */
public final class RankedHistory {
    /** Upper bound on remembered players; the least recently seen are evicted first. */
    static final int MAX_PLAYERS = 3_000;

    private static final Type FILE_TYPE = new TypeToken<Map<String, Entry>>() { }.getType();
    private static final Gson GSON = new Gson();

    /**
     * Filled by Gson from the file as well as by record. A stored roles array may be null or
     * shorter than 5; entry() repairs it before any write.
     */
    public static final class Entry {
        public String name; // the latest spelling seen
        /** My ranked games with this player as teammate, won and lost. */
        public int withWins;
        public int withLosses;
        /** My ranked games with this player as opponent, won and lost by me. */
        public int vsWins;
        public int vsLosses;
        /** Games as teammate, by the role he played (index = role 1..4, 0 unused). */
        public int[] roles = new int[5];
        /** When he last appeared in one of my games (epoch ms) - also what the cap evicts by. */
        public long last;

        /**
         * Every shared ranked game counts here once, whether he was a teammate or an opponent.
         */
        public int met() {
            return withWins + withLosses + vsWins + vsLosses;
        }

        /** The role he plays most, among those known (1..4), 0 if none. */
        public int usualRole() {
            // Ties keep the lower role number because only a strictly larger count replaces best.
            // Counts {_, 2, 5, 5, 1} give role 2.
            int best = 0;
            for (int r = 1; r <= 4; r++) {
                if (this.roles != null && this.roles.length > r && this.roles[r] > 0
                        && (best == 0 || this.roles[r] > this.roles[best])) {
                    best = r;
                }
            }
            return best;
        }
    }

    private final Map<String, Entry> players;

    private RankedHistory(final Map<String, Entry> players) {
        this.players = players;
    }

    public static RankedHistory empty() {
        return new RankedHistory(new HashMap<String, Entry>());
    }

    /**
     * One of my ranked games. {@code roles} maps a lowercase teammate name to the role he
     * played; {@code self} is skipped wherever it appears.
     */
    public void record(final Collection<String> teammates, final Collection<String> opponents,
            final boolean won, final Map<String, Integer> roles, final long now,
            final String self) {
        // A null self becomes "", which never matches, because valid names need at least one
        // character.
        final String me = self == null ? "" : self.toLowerCase(Locale.ROOT);
        for (final String name : teammates) {
            final Entry entry = entry(name, me, now);
            if (entry == null) continue;
            if (won) { entry.withWins++; } else { entry.withLosses++; }
            // Role map keys are looked up lowercased, so the caller must key them in lowercase.
            final Integer role = roles == null ? null : roles.get(name.toLowerCase(Locale.ROOT));
            // Out-of-range roles are dropped, since the array index only covers 1..4.
            if (role != null && role >= 1 && role <= 4) entry.roles[role]++;
        }
        for (final String name : opponents) {
            final Entry entry = entry(name, me, now);
            if (entry == null) continue;
            if (won) { entry.vsWins++; } else { entry.vsLosses++; }
        }
        // Trimming happens once per game, after every add. A player added in this game has last =
        // now, so older players are evicted first.
        trim();
    }

    private Entry entry(final String name, final String me, final long now) {
        // Null names and names that fail the pattern are skipped, and the counters stay untouched.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return null;
        final String key = name.toLowerCase(Locale.ROOT);
        if (key.equals(me)) return null;
        Entry entry = this.players.get(key);
        if (entry == null) {
            entry = new Entry();
            this.players.put(key, entry);
        }
        // Files without a usable role tally: heal it for the add below.
        if (entry.roles == null || entry.roles.length < 5) entry.roles = new int[5];
        entry.name = name; // latest spelling
        entry.last = now;
        return entry;
    }

    public Entry get(final String name) {
        return name == null ? null : this.players.get(name.toLowerCase(Locale.ROOT));
    }

    private void trim() {
        if (this.players.size() <= MAX_PLAYERS) return;
        final List<Map.Entry<String, Entry>> all = new ArrayList<Map.Entry<String, Entry>>(this.players.entrySet());
        all.sort((a, b) -> Long.compare(a.getValue().last, b.getValue().last));
        // This removes the size - MAX_PLAYERS oldest entries; at 3,004 players, the 4 with the
        // smallest last are removed.
        for (int i = 0; i < all.size() - MAX_PLAYERS; i++) this.players.remove(all.get(i).getKey());
    }

    /** Missing or unreadable starts empty: the evidence is rebuilt game by game. */
    public static RankedHistory load(final File file) {
        if (file == null || !file.isFile()) return empty();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            final Map<String, Entry> loaded = GSON.fromJson(reader, FILE_TYPE);
            // Keys are kept as stored in the file and are not lowercased again here.
            return new RankedHistory(loaded == null ? new HashMap<String, Entry>()
                    : new HashMap<String, Entry>(loaded));
        } catch (final IOException | JsonParseException | IllegalStateException ex) {
            return empty();
        }
    }

    /** Atomic: write a temp file, then rename over. */
    public void save(final File file) throws IOException {
        final File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            GSON.toJson(this.players, FILE_TYPE, writer);
        }
        // renameTo may fail when the target exists: remove it, then rename again.
        if (!tmp.renameTo(file)) {
            if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
        }
    }
}
