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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rolling ranked-game counter per player, the basis of the sniper rule.
 *
 * <p>Counts <em>games</em>, not sightings: consecutive sightings of the same player within
 * {@link #SAME_GAME_MS} collapse into one game.
 *
 * <p>Sniper means "at least {@link #SNIPER_GAMES} games in the last 24 hours", counted
 * per player from this observation.
 */
public final class Encounters {
    /** 24 hours: the span counted. */
    public static final long WINDOW_MS = 24L * 60 * 60 * 1000;

    /** 7 days: how long an encounter is remembered. */
    public static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;

    /** Sightings of the same player within this gap are the same game. */
    static final long SAME_GAME_MS = 15L * 60 * 1000;

    /** Games per 24h that make a player a sniper. */
    public static final int SNIPER_GAMES = 3;

    /** Cap on remembered players, so the file stays bounded. */
    static final int MAX_KEYS = 5000;

    private static final Type FILE_TYPE = new TypeToken<Map<String, List<Long>>>() { }.getType();
    private static final Gson GSON = new Gson();

    /** Key -> distinct game timestamps still inside {@link #RETENTION_MS}. */
    private final Map<String, List<Long>> games = new HashMap<>();

    /**
     * Register one observed game: a sighting closer than {@link #SAME_GAME_MS} to the
     * previous one is the same game and is not counted again.
     */
    public void recordGame(final Collection<String> keys, final long now) {
        // Purge first. It drops future timestamps, which would make now - last negative and
        // suppress every new game. It also removes expired players before the MAX_KEYS check.
        purge(now);
        for (final String key : keys) {
            List<Long> times = this.games.get(key);
            if (times == null) {
                // At the cap, new players are not tracked at all, while players already known keep
                // counting.
                if (this.games.size() >= MAX_KEYS) continue;
                times = new ArrayList<Long>();
                this.games.put(key, times);
            }
            // The gap is measured from the last counted game, not the last sighting. Sightings at
            // 0, 10 and 20 minutes record 0 and 20: 10 - 0 < 15, but 20 - 0 >= 15.
            if (!times.isEmpty() && now - times.get(times.size() - 1) < SAME_GAME_MS) continue;
            times.add(now);
        }
    }

    /**
     * Games observed in the last 24h, clock-skew safe: a future timestamp (clock moved
     * back, hand-edited file) never counts.
     */
    public int gamesToday(final String key, final long now) {
        final List<Long> times = this.games.get(key);
        if (times == null) return 0;
        int count = 0;
        for (final long time : times) {
            // Both bounds matter. With now = 100, a time of 150 gives a negative difference that
            // would pass the first test alone.
            if (now - time < WINDOW_MS && time <= now) count++;
        }
        return count;
    }

    void purge(final long now) {
        final Iterator<Map.Entry<String, List<Long>>> entries = this.games.entrySet().iterator();
        while (entries.hasNext()) {
            final List<Long> times = entries.next().getValue();
            final Iterator<Long> timeIt = times.iterator();
            while (timeIt.hasNext()) {
                final Long time = timeIt.next();
                // Null elements can come from a hand-edited file. The null test must come first,
                // or unboxing in now - time throws.
                if (time == null || now - time >= RETENTION_MS || time > now) timeIt.remove();
            }
            if (times.isEmpty()) entries.remove();
        }
    }

    /** Missing, corrupt or implausible data starts clean: sniper memory is best-effort. */
    public static Encounters load(final File file, final long now) {
        final Encounters result = new Encounters();
        // Files over 4 MiB are ignored whole and start an empty counter.
        if (!file.isFile() || file.length() > 4L * 1024 * 1024) return result;
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            final Map<String, List<Long>> stored = GSON.fromJson(reader, FILE_TYPE);
            if (stored != null) {
                for (final Map.Entry<String, List<Long>> entry : stored.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null
                            && result.games.size() < MAX_KEYS) {
                        // Copied into an ArrayList because recordGame appends to it and purge
                        // removes from it.
                        result.games.put(entry.getKey(), new ArrayList<Long>(entry.getValue()));
                    }
                }
            }
        } catch (final IOException | JsonParseException | ClassCastException ex) {
            // Keep whatever was read so far.
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (final IOException ignored) { }
            }
        }
        // After loading, future, expired and null timestamps go, and so do players left with no
        // games.
        result.purge(now);
        return result;
    }

    public void save(final File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        final File tmp = new File(file.getPath() + ".tmp");
        final Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            GSON.toJson(this.games, FILE_TYPE, writer);
        } finally {
            writer.close();
        }
        if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }
}
