/*
 * Defines fixed looks, each a bundle of colours and numbers; named turns a stored name back into
 * one, and matches tells whether the config still holds the values the theme sets.
 */
package fr.elnonia.core.config;

/**
 * A look for the tab list and the panels: their tint, the column-header colour, background
 * opacities, corner radius, text shadow and row stripes. {@link LookoutConfig#applyTheme} copies
 * the values into the config, where each can then be changed alone.
 */
public enum Theme {
    /**
     * Argument order: tint, header, tab opacity, HUD opacity, corner radius, text shadow, row
     * stripes, title code.
     */
    CLEAN(0x0C0C10, 0xB4B4BE, 55, 10, 4, true, false, 'f'),
    /** Light and see-through; its panel titles take the accent colour. */
    GLASS(0x1C2433, 0xE2E8F0, 30, 25, 6, true, false, 'b'),
    DARK(0x08080A, 0x9A9AA6, 85, 70, 2, false, true, '7'),
    CLASSIC(0x000000, 0xFFFFFF, 40, 40, 0, true, false, 'e');

    /** Background colour, 0xRRGGBB. */
    public final int tint;
    /** Column-header colour, 0xRRGGBB. */
    public final int header;
    /** Percentages. */
    public final int tabOpacity, hudOpacity;
    /**
     * One radius serves both the tab corners and the HUD corners, as matches checks it against
     * both config fields.
     */
    public final int cornerRadius;
    public final boolean textShadow, rowStripes;
    /** § code of panel titles. */
    public final char titleCode;

    Theme(int tint, int header, int tabOpacity, int hudOpacity, int cornerRadius,
          boolean textShadow, boolean rowStripes, char titleCode) {
        this.tint = tint;
        this.header = header;
        this.tabOpacity = tabOpacity;
        this.hudOpacity = hudOpacity;
        this.cornerRadius = cornerRadius;
        this.textShadow = textShadow;
        this.rowStripes = rowStripes;
        this.titleCode = titleCode;
    }

    /** The theme of a stored name; CLEAN for anything else. */
    public static Theme named(String name) {
        for (Theme t : values()) {
            if (t.name().equals(name)) return t;
        }
        return CLEAN;
    }

    /** Whether the config still holds every value this theme sets. */
    public boolean matches(LookoutConfig c) {
        // Tint, header and title code are left out, so a config whose colours changed but whose
        // opacities, radii, shadow and stripes did not still matches.
        return c.tabOpacity == tabOpacity && c.hudOpacity == hudOpacity && c.cornerRadius == cornerRadius
                && c.hudCornerRadius == cornerRadius && c.textShadow == textShadow && c.rowStripes == rowStripes;
    }
}
