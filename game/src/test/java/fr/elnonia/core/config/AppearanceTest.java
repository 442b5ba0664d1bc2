/*
 * Checks that Appearance.save writes the accent name, the custom colour as hex and an optional tab
 * scale to a JSON file, creating missing folders. load returns null for a missing or unreadable
 * file and repairs bad field values.
 */
package fr.elnonia.core.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceTest {

    @Test
    void saveAndLoad(@TempDir File dir) throws IOException {
        File f = new File(dir, "look/appearance.json");
        // A missing file loads as null, not as defaults.
        assertNull(Appearance.load(f));
        Appearance.save(f, Accent.PINK, 0x123456);
        // Saving without a scale stores none, so tabScale loads as null.
        assertNull(Appearance.load(f).tabScale);
        Appearance.save(f, Accent.PINK, 0x123456, 120);
        Appearance a = Appearance.load(f);
        assertEquals("PINK", a.accent);
        assertEquals("#123456", a.custom);
        assertEquals(120, a.tabScale);
        // The preset form keeps the scale on disk and the colour Accent holds.
        Accent.custom(0xABCDEF);
        Appearance.save(f, Accent.CUSTOM);
        // The static custom colour is reset so later tests see the default.
        Accent.custom(0x55FFFF);
        a = Appearance.load(f);
        assertEquals("CUSTOM", a.accent);
        assertEquals("#ABCDEF", a.custom);
        assertEquals(120, a.tabScale);
    }

    @Test
    void badFilesKeepTheLookAndOddValuesAreRepaired(@TempDir File dir) throws IOException {
        File f = new File(dir, "appearance.json");
        // An empty file, broken JSON and an oversized value are each rejected as a whole.
        for (String bad : new String[] {"", "{oops", "{\"accent\":\"" + "x".repeat(5000) + "\"}"}) {
            Files.write(f.toPath(), bad.getBytes(UTF_8));
            assertNull(Appearance.load(f));
        }
        // A readable file with bad fields still loads, with each field repaired: unknown accent to
        // AQUA, unparseable colour to #55FFFF, scale clamped to the maximum.
        Files.write(f.toPath(), "{\"accent\":\"nope\",\"custom\":\"red\",\"tabScale\":500}".getBytes(UTF_8));
        Appearance a = Appearance.load(f);
        assertEquals("AQUA", a.accent);
        assertEquals("#55FFFF", a.custom);
        assertEquals(LookoutConfig.TAB_SCALE.max, a.tabScale);
    }
}
