/*
 * Appends one timestamped line to a size-capped file on each call, opening and closing the file
 * every time.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The diagnostic log, {@code lookout-log.txt} in the config folder: timestamped lines telling why
 * an alert or a recap went out when it did, to read back when one seems late or missing.
 */
final class GameLog {
    /** Past this size the log starts over, so it never grows without end. */
    private static final long MAX_BYTES = 262_144;

    private GameLog() {}

    static void line(String text) {
        File f = AppDir.file("lookout-log.txt");
        if (f == null) return;
        // Appends while the file is under MAX_BYTES; past that, the stream opens without append,
        // which empties the file and starts it over with this line. A missing file has length 0,
        // so it is created in append mode.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, f.length() < MAX_BYTES),
                StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + text + "\n");
        } catch (IOException e) {
            // A log that cannot be written loses the line, never the game.
        }
    }
}
