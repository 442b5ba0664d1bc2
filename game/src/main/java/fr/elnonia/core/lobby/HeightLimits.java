/*
 * Tracks and learns the build height limit of the map being played. enterMap sets the key and
 * clears the observations made on the last map. kept, refused, told and toldExact feed in
 * evidence, and each returns true only when the stored learned limit changed. limit resolves the
 * answer through the learned, shared and bundled maps in that order, then through the host entry.
 * save and parseList turn the learned map into text and back.
 */
package fr.elnonia.core.lobby;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The build height limit per map, keyed "host/map" ("hypixel/lighthouse"), or the host alone while
 * the map is unknown. A limit is the highest y a block may be placed at. What this client learned
 * (from kept and refused blocks) or was told (by the server's chat) comes first and is saved; then
 * what the party shares, then the bundled list, then what the server told for the host.
 * Lists are text, one "key=limit" a line.
 */
public final class HeightLimits {
    private final Map<String, Integer> learned;
    private final Map<String, Integer> bundled = new HashMap<>();
    private Map<String, Integer> shared = Collections.emptyMap();
    private String map;
    /** The highest block seen to stay on this map: the limit is no lower. */
    private int highestKept = Integer.MIN_VALUE;
    /** The last refused placement on this map, {x, y, z}. */
    private int[] refusal;

    /** Starts from the saved list. */
    public HeightLimits(String saved) {
        // learned is the only map that save writes back.
        learned = parseList(saved);
    }

    /** Reads a "key=limit" list; keys are lower-cased, unreadable lines skipped. */
    public static Map<String, Integer> parseList(String text) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int eq = line.lastIndexOf('=');
            // lastIndexOf lets the key itself contain '='. eq <= 0 skips lines with no '=' or with
            // an empty key, so empty text gives an empty map.
            if (eq <= 0) continue;
            try {
                out.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), Integer.parseInt(line.substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                // a broken line is skipped, the rest still counts
            }
        }
        return out;
    }

    public static String key(String host, String map) {
        // Only the map part is lower-cased; the host is used as given.
        return map == null ? host : host + "/" + map.toLowerCase(Locale.ROOT);
    }

    public void useBundled(Map<String, Integer> list) {
        bundled.putAll(list);
    }

    /** The party's limits, replacing the last ones. */
    public void useShared(Map<String, Integer> list) {
        shared = list;
    }

    /** The map being played; a new one starts its observations afresh. */
    public void enterMap(String key) {
        if (!Objects.equals(key, map)) {
            map = key;
            // The reset happens only on a real change, so entering the same map again keeps what
            // was seen there.
            highestKept = Integer.MIN_VALUE;
            refusal = null;
        }
    }

    public String map() {
        return map;
    }

    /** The limit of the current map, null while unknown. */
    public Integer limit() {
        if (map == null) return null;
        for (Map<String, Integer> source : List.of(learned, shared, bundled)) {
            Integer v = source.get(map);
            if (v != null) return v;
        }
        int slash = map.indexOf('/');
        // The host fallback is read from learned only, and only for "host/map" keys:
        // "hypixel/lighthouse", with no entry anywhere, falls back to the learned entry for
        // "hypixel".
        return slash < 0 ? null : learned.get(map.substring(0, slash));
    }

    /** What this client learned or was told for the current map, null for nothing. */
    public Integer learnedHere() {
        return map == null ? null : learned.get(map);
    }

    /** A block placed at y stayed. True when that raised the limit. */
    public boolean kept(int y) {
        highestKept = Math.max(highestKept, y);
        Integer limit = limit();
        // A kept block only raises a known limit. With a limit of 100, a block kept at 102 stores
        // 102 and returns true, and one kept at 98 changes nothing. While no limit is known, only
        // highestKept moves.
        return limit != null && y > limit && set(y);
    }

    /**
     * A block placed at x, y, z vanished with no word from the server. Only a second refusal at the
     * same height in another spot tells a limit: one spot alone may be protected ground.
     */
    public boolean refused(int x, int y, int z) {
        int[] last = refusal;
        // The new spot always replaces the last one, whether or not it yields a limit, so each
        // refusal is compared only with the one just before it.
        refusal = new int[]{x, y, z};
        return last != null && last[1] == y && (last[0] != x || last[2] != z) && below(y);
    }

    /** The server said a placement at y was over the limit. */
    public boolean told(int y) {
        return below(y);
    }

    /** The server stated the limit: it holds for this map, and for the host's maps not yet known. */
    public boolean toldExact(String host, int limit) {
        // set writes under the current map key, so it needs a map; the host entry is stored even
        // when there is no map.
        boolean changed = map != null && set(limit);
        learned.put(host, limit);
        return changed;
    }

    /** The saved list: what was learned and told. */
    public String save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Integer> e : learned.entrySet()) {
            out.append(out.length() == 0 ? "" : "\n").append(e.getKey()).append('=').append(e.getValue());
        }
        return out.toString();
    }

    /** y is refused, so the limit is under it, unless a block stayed at y or the limit already says so. */
    private boolean below(int y) {
        Integer limit = limit();
        // Take a limit of 100 with no block kept above 90. A refusal at 95 stores 94. A refusal at
        // 102 changes nothing, since the limit already rules it out. A refusal at 90 also changes
        // nothing if a block stayed at 90.
        return map != null && y > highestKept && (limit == null || y <= limit) && set(y - 1);
    }

    private boolean set(int limit) {
        Integer old = learned.put(map, limit);
        // old is unboxed against limit, so equal values compare as equal and the method returns
        // false.
        return old == null || old != limit;
    }
}
