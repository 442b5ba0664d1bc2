/*
 * Checks Accent's colour helpers: parsing and printing hex, converting between RGB and hue in
 * degrees with saturation and value in percent, and the CUSTOM slot together with the current
 * accent set by use.
 */
package fr.elnonia.core.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AccentTest {

    @Test
    void hex() {
        assertEquals(0x55FFFF, Accent.parseHex("#55ffff"));
        // toHex ignores the alpha byte and prints in upper case.
        assertEquals("#0A0B0C", Accent.toHex(0xFF0A0B0C));
        // null, a missing '#', only five digits and non-hex digits all give -1.
        for (String bad : new String[] {null, "55FFFF", "#55FFF", "#GGGGGG"}) assertEquals(-1, Accent.parseHex(bad));
    }

    @Test
    void hsv() {
        // The config's default hue, saturation and value are those of AQUA.
        assertArrayEquals(new int[] {180, 67, 100}, Accent.toHsv(Accent.AQUA.rgb()));
        // Hue 0 at full saturation and value is pure red. With zero saturation the hue is ignored,
        // and value 50 gives grey 0x80.
        assertEquals(0xFF0000, Accent.hsv(0, 100, 100));
        assertEquals(0x808080, Accent.hsv(200, 0, 50));
        // A round trip gives back the same whole numbers.
        assertArrayEquals(new int[] {275, 40, 80}, Accent.toHsv(Accent.hsv(275, 40, 80)));
    }

    @Test
    void customTakesTheBuiltColourAndTheNearestChatCode() {
        // custom also drops the alpha byte. While CUSTOM is in use, chat gives the nearest chat
        // colour code.
        Accent.custom(0xFFFF5050);
        assertEquals(0xFF5050, Accent.CUSTOM.rgb());
        Accent.use(Accent.CUSTOM);
        assertEquals("\u00a7c", Accent.chat());
        // Accent keeps static state, so AQUA and the default custom colour are put back for later
        // tests.
        Accent.use(Accent.AQUA);
        Accent.custom(0x55FFFF);
        // named ignores case and falls back to AQUA for null.
        assertEquals(Accent.PINK, Accent.named("pink"));
        assertEquals(Accent.AQUA, Accent.named(null));
    }
}
