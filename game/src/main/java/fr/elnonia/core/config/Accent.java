/*
 * Holds the overlay's accent as shared static state and derives every colour the interface draws
 * from it. use picks a named accent or CUSTOM, whose colour comes from custom(int); rgb then
 * returns the fixed or the custom colour, and ink, backdrop, shadow and face blend it with black
 * or white. chatCode maps the accent to a § code, the nearest one for CUSTOM, and the static
 * helpers convert between stored names, hex strings and HSV for the settings.
 */
package fr.elnonia.core.config;

import java.awt.Color;
import java.util.Locale;

/**
 * The overlay's accent colour and the shades drawn from it. The menus offer every constant but
 * the last as a swatch, so {@link #CUSTOM} (the colour built with the hue, saturation and
 * brightness sliders) must stay last.
 */
public enum Accent {
    AQUA(0x55FFFF, 'b'), BLUE(0x5B8CFF, '9'), PURPLE(0xA66BFF, '5'), PINK(0xFF6EC7, 'd'),
    RED(0xFF5555, 'c'), ORANGE(0xFFAA33, '6'), YELLOW(0xFFE45C, 'e'), GREEN(0x55FF7F, 'a'),
    /**
     * CUSTOM's own rgb and code are never read: rgb() and chatCode() use the custom colour
     * instead.
     */
    TEAL(0x2EC4B6, '3'), WHITE(0xE8E8EE, 'f'), CUSTOM(0, 'b');

    /** The sixteen chat colours, indexed like the hex digit of their § code. */
    private static final int[] CHAT_RGB = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
            0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /**
     * Shared by the whole client; AQUA until another accent is chosen.
     */
    private static Accent current = AQUA;
    /**
     * Starts as the AQUA colour, so switching to CUSTOM before any slider moves shows aqua.
     */
    private static int custom = 0x55FFFF;

    private final int rgb;
    private final char code;

    Accent(int rgb, char code) {
        this.rgb = rgb;
        this.code = code;
    }

    public static Accent current() {
        return current;
    }

    /** Makes an accent the current one; {@link #CUSTOM} shows the colour set by {@link #custom(int)}. */
    public static void use(Accent accent) {
        current = accent;
    }

    /** The custom colour as 0xRRGGBB, kept while a named accent is in use. */
    public static int custom() {
        return custom;
    }

    public static void custom(int rgb) {
        // The top byte is dropped, so an ARGB value is stored as 0xRRGGBB.
        custom = rgb & 0xFFFFFF;
    }

    public static int currentRgb() {
        return current.rgb();
    }

    /** The § code of the current accent, to colour chat text. */
    public static String chat() {
        return "\u00a7" + current.chatCode();
    }

    /** The tag that starts Lookout's own chat lines. */
    public static String prefix() {
        // Dark gray brackets around an accent-coloured "Lookout", then a reset so the following
        // text starts plain.
        return "\u00a78[" + chat() + "Lookout\u00a78] \u00a7r";
    }

    public int rgb() {
        return this == CUSTOM ? custom : rgb;
    }

    public int argb() {
        // Adds a fully opaque alpha byte to the RGB.
        return 0xFF000000 | rgb();
    }

    /** The chat colour code; the custom colour takes the nearest of the sixteen (black left out). */
    public char chatCode() {
        if (this != CUSTOM) return code;
        // Index 0 (black) is never a candidate; ties keep the lower index because only a strictly
        // closer colour wins.
        int best = 1;
        for (int i = 2; i < CHAT_RGB.length; i++) {
            if (distance(CHAT_RGB[i], custom) < distance(CHAT_RGB[best], custom)) best = i;
        }
        // Example: custom 0x55FFFF is exactly index 11, which gives 'b'.
        return Character.forDigit(best, 16);
    }

    /** Dark text drawn on the accent, as ARGB. */
    public int ink() {
        // Ten percent of the way from black: AQUA's 0x55 and 0xFF channels become 9 and 26, giving
        // 0x091A1A.
        return 0xFF000000 | mix(0, rgb(), 0.1f);
    }

    /** A deep shade of the accent behind the wordmark, as 0xRRGGBB. */
    public int backdrop() {
        return mix(0, rgb(), 0.15f);
    }

    /** The logo's drop shadow, as 0xRRGGBB. */
    public int shadow() {
        return mix(0, rgb(), 0.35f);
    }

    /** The logo's face at a row: lightened at the top, the plain accent at the bottom. */
    public int face(int row, int rows) {
        // Row 0 is 0.6 of the way from white to the accent and the last row the accent itself;
        // with one row the divisor is 1 and the share stays 0.6.
        return mix(0xFFFFFF, rgb(), 0.6f + 0.4f * row / Math.max(1, rows - 1));
    }

    /** The accent of a stored name, any case; AQUA for anything else. */
    public static Accent named(String name) {
        for (Accent a : values()) {
            if (a.name().equalsIgnoreCase(name)) return a;
        }
        // Also the answer for null, since equalsIgnoreCase(null) is false.
        return AQUA;
    }

    /** "#RRGGBB" as 0xRRGGBB, or -1 when it is not that form. */
    public static int parseHex(String hex) {
        if (hex == null || !hex.matches("#[0-9A-Fa-f]{6}")) return -1;
        // The pattern leaves exactly six hex digits, so parseInt cannot fail or overflow here.
        return Integer.parseInt(hex.substring(1), 16);
    }

    public static String toHex(int rgb) {
        // Example: 0x55FFFF gives "#55FFFF"; alpha bits are masked off first.
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /** Hue 0..359, saturation and value 0..100, to 0xRRGGBB. */
    public static int hsv(int hue, int sat, int val) {
        // HSBtoRGB sets an opaque alpha byte; the mask removes it.
        return Color.HSBtoRGB(hue / 360f, sat / 100f, val / 100f) & 0xFFFFFF;
    }

    /** 0xRRGGBB to {hue 0..359, saturation 0..100, value 0..100}. */
    public static int[] toHsv(int rgb) {
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        // A hue that rounds up to 360 wraps to 0. Example: 0xFF0000 gives {0, 100, 100}.
        return new int[] {Math.round(hsb[0] * 360) % 360, Math.round(hsb[1] * 100), Math.round(hsb[2] * 100)};
    }

    private static int distance(int a, int b) {
        int r = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int g = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int bl = (a & 0xFF) - (b & 0xFF);
        // Squared distance in RGB space; the square root is skipped since only comparisons use it.
        return r * r + g * g + bl * bl;
    }

    /** Per channel, {@code from} moved a share {@code t} of the way to {@code to}. */
    private static int mix(int from, int to, float t) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (from >> shift) & 0xFF, b = (to >> shift) & 0xFF;
            // Example: a channel going from 0 to 200 at 0.35 gives 70; each channel is shifted
            // back into its place, red first.
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }
}
