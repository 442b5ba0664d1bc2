/*
 * Lists the highlight colours that can be chosen, each with its RGB value, and maps a stored name
 * back to one.
 */
package fr.elnonia.core.config;

/** The colours offered for highlighted tab rows and teammate arrows, in swatch order. */
public enum Highlight {
    YELLOW(0xFFFF55), AQUA(0x55FFFF), GREEN(0x55FF55), PINK(0xFF55FF), ORANGE(0xFFAA00),
    PURPLE(0xAA00AA), RED(0xFF5555), BLUE(0x5555FF);

    /** 0xRRGGBB. */
    public final int rgb;

    Highlight(int rgb) {
        this.rgb = rgb;
    }

    /** The colour of a stored name, or {@code fallback} when it names none. */
    public static Highlight named(String name, Highlight fallback) {
        // The match is exact and case-sensitive on the constant name, so "yellow" or null gives
        // the fallback.
        for (Highlight h : values()) {
            if (h.name().equals(name)) return h;
        }
        return fallback;
    }
}
