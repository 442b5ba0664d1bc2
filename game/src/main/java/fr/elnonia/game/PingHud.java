/*
 * Shows the player's own ping as one coloured line in a padded panel. The same drawAt, width,
 * height and position code serves both the live HUD and the calibration card, so the bounds that
 * drawDemo reports match what is drawn. Size and placement come from pingScale, pingX and pingY in
 * the config.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import unnamed.avn;
import unnamed.bfl;

/**
 * The HUD ping panel, drawn live and on the calibration card with the same
 * drawing, measuring and positioning code.
 */
final class PingHud {

    private static final int PAD = 4;
    /**
     * One text row of 8 units plus padding above and below, giving 16 before scaling.
     */
    private static final int HEIGHT = PAD * 2 + 8;

    private final LookoutConfig config;

    PingHud(LookoutConfig config) { this.config = config; }

    void draw(int screenW, int screenH) {
        // A ping of zero or less is treated as not yet measured, and nothing is drawn.
        if (!config.showPing || !config.pingPanel || SelfPing.ms() <= 0) return;
        int[] at = position(screenW, screenH, line(SelfPing.ms()));
        drawAt(at[0], at[1], line(SelfPing.ms()));
    }

    /** Calibration card: always drawn, with a placeholder value while no
     *  ping is known. Returns {x, y, w, h}. */
    int[] drawDemo(int screenW, int screenH) {
        String line = line(SelfPing.ms() > 0 ? SelfPing.ms() : 42);
        int[] at = position(screenW, screenH, line);
        drawAt(at[0], at[1], line);
        return new int[]{at[0], at[1], width(line), height()};
    }

    private void drawAt(int x, int y, String line) {
        avn font = CleanFont.of("ping");
        float scale = config.pingScale / 100f;
        bfl.E();
        bfl.b(x, y, 0.0F);
        bfl.a(scale, scale, 1f);
        // Drawn in unscaled units under the scaled matrix; the panel width is the text width plus
        // padding on both sides.
        Draw.panel(font.a(line) + PAD * 2, HEIGHT, config.hudCornerRadius, config.theme().tint, config.hudOpacity);
        Draw.hud(font, line, PAD, PAD, -1, config.textShadow);
        bfl.F();
    }

    int[] position(int screenW, int screenH, String line) {
        int w = width(line);
        int h = height();
        // A negative pingX pins the panel to the left edge; otherwise it is clamped so the scaled
        // panel fits on screen.
        int x = config.pingX < 0 ? PAD : Math.min(config.pingX, screenW - w);
        // The default y is a third of the way down the screen but never less than 4 pixels.
        int y = config.pingY < 0 ? Math.max(PAD, screenH / 3) : Math.min(config.pingY, screenH - h);
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }

    int width(String line) {
        // Measured with the same font and padding as drawAt, then scaled by the percentage.
        return Math.round((CleanFont.of("ping").a(line) + PAD * 2) * config.pingScale / 100f);
    }

    int height() { return Math.round(HEIGHT * config.pingScale / 100f); }

    static String line(int ms) {
        // The value's colour comes from StatColors.ping according to the milliseconds.
        return "§7" + I18n.t("column.PING") + " §" + StatColors.ping(ms) + ms + " ms";
    }
}
