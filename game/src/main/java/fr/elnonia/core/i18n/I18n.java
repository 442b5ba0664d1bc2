/*
 * Holds the player-facing texts as Properties tables chained to one English table. English is
 * loaded once, when the class loads, and use swaps the current table. Both t methods read
 * whichever table use set last, then fall back through the English defaults, and finally to the
 * key itself.
 */
package fr.elnonia.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Every text the player reads, by key. Each language is a UTF-8 {@code <code>.properties} file
 * beside this class; English holds every key and backs the others, so a key a language lacks
 * reads in English, and a key nobody has reads as itself.
 */
public final class I18n {

    /** The languages the menus offer; the config stores the lower-case name. */
    public enum Lang {
        EN, FR, ES, DE, PT, KO, JA, ZH;

        /** The language of a code such as "fr", or null for "auto" and anything unknown. */
        public static Lang of(String code) {
            for (Lang l : values()) {
                // The match is exact against the lower-case name, so "FR" or null gives null, the
                // same as "auto".
                if (l.name().toLowerCase(Locale.ROOT).equals(code)) return l;
            }
            return null;
        }
    }

    private static final Properties ENGLISH = load(Lang.EN, null);
    private static Properties texts = ENGLISH;

    private I18n() {}

    /**
     * Switches to the configured language; "auto" follows the game's own language code (e.g.
     * "fr_FR"), and a game language not offered here reads English.
     */
    public static void use(String language, String gameLanguage) {
        Lang lang = Lang.of(language);
        if (lang == null && gameLanguage != null) {
            // Only the part before the first underscore counts: "fr_FR" gives FR and "en_US" gives
            // EN.
            lang = Lang.of(gameLanguage.split("_")[0].toLowerCase(Locale.ROOT));
        }
        // English and unresolved languages share the single English table. Any other language is
        // read from its file again on every call.
        texts = lang == null || lang == Lang.EN ? ENGLISH : load(lang, ENGLISH);
    }

    public static String t(String key) {
        return texts.getProperty(key, key);
    }

    /** The text with its {@code %s}-style placeholders filled in. */
    public static String t(String key, Object... args) {
        // The text found serves as the format string, or the key when no text is found.
        return String.format(Locale.ROOT, t(key), args);
    }

    /** A missing file gives an empty table, so every key falls through to the fallback. */
    private static Properties load(Lang lang, Properties fallback) {
        Properties p = new Properties(fallback);
        // The resource name has no leading slash, so it is looked up beside this class, in its
        // package.
        try (InputStream in = I18n.class.getResourceAsStream(lang.name().toLowerCase(Locale.ROOT) + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable file reads like a missing one.
        }
        return p;
    }
}
