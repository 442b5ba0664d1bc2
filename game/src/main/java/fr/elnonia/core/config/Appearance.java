package fr.elnonia.core.config;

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

/**
 * {@code appearance.json}: the overlay's accent, custom colour and tab-list scale.
 *
 * <p>Deliberately tiny: a picked hue crosses commands and files as plain data. An
 * unreadable file means "keep the current look", never an error.
 */
public final class Appearance {
    private static final Gson GSON = new Gson();

    /** Accent name, kept as a string and normalised through {@link Accent#named} on load. */
    public String accent = Accent.AQUA.name();

    /**
     * The custom accent, as {@code #RRGGBB}. Kept regardless of the active accent, so
     * picking a preset never throws away the colour already built.
     */
    public String custom = "#55FFFF";

    /** The tab-list panel's scale, or null = never chosen. */
    public Integer tabScale;

    /** Null when the file is absent, too large, or unreadable - keep current appearance. */
    public static Appearance load(final File file) {
        // Anything over 4 KiB is treated like an unreadable file and not parsed, so the result is
        // null and the current look stays.
        if (!file.isFile() || file.length() > 4_096L) return null;
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            final Appearance loaded = GSON.fromJson(reader, Appearance.class);
            // Gson returns null for an empty file; that also means "keep the current look", not an
            // all-default Appearance.
            if (loaded == null) return null;
            // Normalise what Accent would reinterpret anyway.
            loaded.accent = Accent.named(loaded.accent).name();
            // A colour that parseHex rejects (negative result) falls back to the default, so the
            // next save never writes a malformed hex.
            if (Accent.parseHex(loaded.custom) < 0) loaded.custom = "#55FFFF";
            // Hand-edited files bypass the bounds: clamp the scale back into range.
            if (loaded.tabScale != null) loaded.tabScale = LookoutConfig.TAB_SCALE.clamp(loaded.tabScale);
            return loaded;
        } catch (final IOException | JsonParseException ex) {
            return null;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (final IOException ignored) { }
            }
        }
    }

    /** Preset shortcut: keeps the colour already chosen. */
    public static void save(final File file, final Accent accent) throws IOException {
        // Passing the colour Accent holds now means that switching to a preset rewrites the stored
        // custom colour unchanged.
        save(file, accent, Accent.custom());
    }

    /** Records the accent and colour while keeping the tab scale already on disk. */
    public static void save(final File file, final Accent accent, final int customRgb) throws IOException {
        // If the file is absent or unreadable, load gives null, so the scale is written as null
        // ("never chosen").
        final Appearance old = load(file);
        save(file, accent, customRgb, old == null ? null : old.tabScale);
    }

    /**
     * Full write. Gson serialises every field, so a caller that does not own a field must
     * carry its current value through, or a partial {@code Appearance} would delete it.
     */
    public static void save(final File file, final Accent accent, final int customRgb,
            final Integer tabScale) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        final Appearance out = new Appearance();
        out.accent = accent.name();
        out.custom = Accent.toHex(customRgb);
        out.tabScale = tabScale;
        // tmp -> rename: one crashed write must not blank the file.
        final File tmp = new File(file.getPath() + ".tmp");
        final Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            GSON.toJson(out, writer);
        } finally {
            writer.close();
        }
        // Delete first because renameTo is not guaranteed to replace an existing target.
        if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }
}
