package fr.elnonia.core.encounters;

import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The player's own ranked record, by role and by map.
 *
 * <p>Separate from {@link RankedHistory}, which tracks other players. Map names longer
 * than 40 characters are ignored.
 */
public final class RankedRecord {

    /** Wins and losses for one key - a role (1..4) or a map name. */
    public static final class WL {
        public String name; // the latest spelling (maps), the role number for role keys
        public int wins;
        public int losses;

        public int games() {
            return this.wins + this.losses;
        }

        /** Winrate in whole percent, 0 when no game was counted. */
        public int rate() {
            // Rounded to the nearest whole percent: 2 wins in 3 games is 66.67, shown as 67.
            return games() == 0 ? 0 : Math.round(100f * this.wins / games());
        }
    }

    // Filled directly by Gson; a hand-edited file may leave them null.
    private Map<String, WL> roles = new HashMap<String, WL>();
    private Map<String, WL> maps = new HashMap<String, WL>();

    private static final Gson GSON = new Gson();

    public static RankedRecord empty() {
        return new RankedRecord();
    }

    /** One of our ranked games: our role and the map, with the result already known. */
    public void record(final int role, final String map, final boolean won) {
        // Role keys and names are both the digit string, "1" to "4".
        if (role >= 1 && role <= 4) add(this.roles, String.valueOf(role), String.valueOf(role), won);
        // The 40-character limit is checked before trimming, so surrounding spaces count toward
        // it.
        if (map != null && !map.trim().isEmpty() && map.length() <= 40) {
            // " Castle" and "castle" share one entry. The displayed name follows the latest
            // spelling.
            add(this.maps, map.trim().toLowerCase(Locale.ROOT), map.trim(), won);
        }
    }

    private static void add(final Map<String, WL> into, final String key, final String name, final boolean won) {
        WL wl = into.get(key);
        if (wl == null) {
            wl = new WL();
            into.put(key, wl);
        }
        wl.name = name; // latest spelling
        if (won) { wl.wins++; } else { wl.losses++; }
    }

    public WL role(final int role) {
        final WL wl = this.roles == null ? null : this.roles.get(String.valueOf(role));
        // An unknown role gives a fresh zero WL, never null. It is not stored, so changing it has
        // no effect.
        return wl == null ? new WL() : wl;
    }

    public WL map(final String map) {
        // The lookup trims and lowercases like record(), but it does not apply the 40-character
        // limit.
        final WL wl = map == null || this.maps == null ? null : this.maps.get(map.trim().toLowerCase(Locale.ROOT));
        return wl == null ? new WL() : wl;
    }

    /** Maps with at least {@code minGames} games, best winrate first (then most games) - top N. */
    public List<WL> bestMaps(final int minGames, final int max) {
        final List<WL> all = new ArrayList<WL>();
        if (this.maps != null) {
            for (final WL wl : this.maps.values()) {
                if (wl.games() >= minGames) all.add(wl);
            }
        }
        // Rates are compared after rounding. Maps that round to the same percent are ordered by
        // more games.
        all.sort((a, b) -> a.rate() != b.rate() ? Integer.compare(b.rate(), a.rate())
                : Integer.compare(b.games(), a.games()));
        // The sublist is copied so the result does not alias the full list. A negative max makes
        // subList throw.
        return all.size() > max ? new ArrayList<WL>(all.subList(0, max)) : all;
    }

    /** Missing or unreadable starts empty: the record rebuilds game by game. */
    public static RankedRecord load(final File file) {
        if (file == null || !file.isFile()) return empty();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            final RankedRecord loaded = GSON.fromJson(reader, RankedRecord.class);
            if (loaded == null) return empty();
            // Both maps are repaired here, so the other methods only face null maps if Gson
            // skipped this path.
            if (loaded.roles == null) loaded.roles = new HashMap<String, WL>();
            if (loaded.maps == null) loaded.maps = new HashMap<String, WL>();
            return loaded;
        } catch (final IOException | JsonParseException | IllegalStateException ex) {
            return empty();
        }
    }

    /** Atomic: write a temp file, then rename over. */
    public void save(final File file) throws IOException {
        final File tmp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            // Gson writes both maps; the static GSON field is excluded because it is static.
            GSON.toJson(this, writer);
        }
        // renameTo may fail when the target exists: remove it, then rename again.
        if (!tmp.renameTo(file)) {
            if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
        }
    }
}
