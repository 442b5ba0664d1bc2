/*
 * Scans a free-text note for words that point to report categories. WORDS maps each category id to
 * its hint words in insertion order. suggest normalises the note, splits it into words and reports
 * each category at most once, in that order.
 */
package fr.elnonia.core.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The report categories a note's own words point to ("he was flying" suggests speed). */
public final class CheatHints {
    /**
     * Category id, then the words that suggest it. Words of four letters or more also match as the
     * start of a note word ("bridg" finds "bridging"); shorter ones only whole.
     */
    private static final Map<String, String[]> WORDS = new LinkedHashMap<>();

    static {
        WORDS.put("killaura", new String[]{"aura", "killaura", "ka", "forcefield", "multiaura"});
        WORDS.put("reach", new String[]{"reach"});
        WORDS.put("velocity", new String[]{"velocity", "antikb", "kb", "knockback"});
        WORDS.put("scaffold", new String[]{"scaffold", "bridg"});
        WORDS.put("speed", new String[]{"speed", "fly", "flew", "flying", "bhop"});
        WORDS.put("autoblock", new String[]{"autoblock", "blockhit"});
        WORDS.put("noslow", new String[]{"noslow"});
        WORDS.put("omnisprint", new String[]{"omnisprint", "sprint"});
        WORDS.put("autoclutch", new String[]{"clutch", "autoclutch"});
        WORDS.put("autoclicker", new String[]{"autoclick", "clicker", "cps"});
        WORDS.put("aimassist", new String[]{"aim", "aimassist", "aimbot"});
        // "lag" has three letters and so matches only as a whole word, while "lagg" also matches
        // the start of "lagging".
        WORDS.put("blink", new String[]{"blink", "lag", "lagg", "teleport"});
        WORDS.put("nofall", new String[]{"nofall"});
        WORDS.put("fastplace", new String[]{"fastplace"});
        WORDS.put("bednuker", new String[]{"nuker", "bednuker"});
        WORDS.put("esp", new String[]{"esp", "wallhack", "tracers", "xray"});
        WORDS.put("antivoid", new String[]{"antivoid"});
        WORDS.put("antifireball", new String[]{"antifireball", "fireball"});
    }

    private CheatHints() {
    }

    /** The category ids the note suggests, in category order. */
    public static List<String> suggest(String note) {
        List<String> out = new ArrayList<>();
        // Hyphens and spaces inside a cheat's name are dropped: "anti-kb" and "anti kb" read as "antikb".
        String text = note.toLowerCase(Locale.ROOT).replaceAll("\\banti[ -]", "anti").replaceAll("\\bno[ -]", "no");
        // Splits on runs of anything but letters and digits; a leading symbol gives an empty first
        // word, which matches no hint.
        String[] words = text.split("[^a-z0-9]+");
        for (Map.Entry<String, String[]> e : WORDS.entrySet()) {
            outer:
            for (String hint : e.getValue()) {
                for (String w : words) {
                    // A three-letter hint such as "aim" needs the exact word, so "aiming" does not
                    // match, while "bridg" matches the start of "bridging".
                    if (w.equals(hint) || hint.length() > 3 && w.startsWith(hint)) {
                        out.add(e.getKey());
                        // Stops at the first matching hint, so each category is added once however
                        // many of its words appear.
                        break outer;
                    }
                }
            }
        }
        return out;
    }
}
