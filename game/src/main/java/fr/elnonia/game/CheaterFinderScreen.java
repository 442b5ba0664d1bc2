/*
 * Draws a scaled panel that lists flagged players with their label and count, then every other
 * player from playersAround, each as a clickable row that opens a report; users outside the team
 * see a notice instead. Each draw pass rebuilds the parallel areas and actions lists, and the
 * click handler tests those rectangles, so a click is matched against what the last frame drew.
 * The panel's height is measured while drawing and fed back into the scale and position used by
 * the next frame.
 */
package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.axu;
import unnamed.bfl;

/** Cheater Finder: flagged players and everyone else in the game, each one click away from a report. */
final class CheaterFinderScreen extends axu {

    /**
     * W is the panel width in unscaled units; ROW is the vertical step per player row, of which
     * ROW - 2 is drawn.
     */
    private static final int W = 300;
    private static final int ROW = 18;

    private final LookoutGame game;

    private int px, py;
    /**
     * Starts as a guess of 200; the first draw replaces it with the measured height.
     */
    private int height = 200;
    private float scale = 1f;

    /**
     * areas and actions are parallel lists: entry i of each describes one click target, and area()
     * keeps them in step.
     */
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    CheaterFinderScreen(LookoutGame game) {
        this.game = game;
    }

    @Override
    public void b() {
        // Example: with l = 250, m = 400 and height 200, the ratios are 242/300 ≈ 0.807 and
        // 392/200 = 1.96, so scale ≈ 0.807. Then px = (309 - 300) / 2 = 4, and py is never below
        // 4.
        scale = Math.min(1f, Math.min((l - 8) / (float) W, (m - 8) / (float) height));
        px = ((int) (l / scale) - W) / 2;
        py = Math.max(4, ((int) (m / scale) - height) / 2);
    }

    @Override
    public boolean d() {
        return false;
    }

    private void area(int x, int y, int w, int h, Runnable action) {
        areas.add(new int[]{x, y, w, h});
        actions.add(action);
    }

    @Override
    public void a(int realMouseX, int realMouseY, float partialTicks) {
        a(0, 0, l, m, 0x88000000);
        // Mouse positions are divided by scale so they match the unscaled units used for drawing
        // and for the stored areas.
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);
        bfl.E();
        bfl.a(scale, scale, 1f);
        // Cleared each frame so targets from an earlier layout cannot be clicked.
        areas.clear();
        actions.clear();

        Draw.roundedRect(px, py, px + W, py + height, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + W, py + 3, 2, Draw.ACCENT);

        int x = px + 12;
        int y = py + 12;
        CleanFont.get().a("\u00a76\u2691 \u00a7f\u00a7l" + I18n.t("finder.title"), (float) x, (float) y, 0xFFFFFFFF);
        y += 14;
        for (String line : CleanFont.get().c("\u00a77" + I18n.t("finder.text"), W - 24)) {
            CleanFont.get().a(line, x, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 6;

        if (!game.isTeam()) {
            for (String line : CleanFont.get().c("\u00a7c" + I18n.t("flagger.not_team"), W - 24)) {
                CleanFont.get().a(line, x, y, 0xFFFFFFFF, false);
                y += 10;
            }
            y += 6;
        } else {
            // Flagged players first, then everyone else in the game.
            List<String> flaggedNames = new ArrayList<>();
            List<String[]> flagged = game.flaggedPlayers();
            CleanFont.get().a(I18n.t("finder.flagged"), x, y, Draw.TEXT_MUTED, false);
            y += 12;
            if (flagged.isEmpty()) {
                CleanFont.get().a("\u00a78" + I18n.t("finder.none"), x, y, 0xFFFFFFFF, false);
                y += 12;
            }
            for (String[] f : flagged) {
                // f[0] is the name, f[1] the count shown after the ×, and f[2] the key used both
                // for the short label and for GameFlagger.cheatOf. Names are lower-cased with
                // Locale.ROOT so the nearby list below can skip them regardless of case.
                flaggedNames.add(f[0].toLowerCase(Locale.ROOT));
                y = row(f[0], "\u00a76\u2691 " + I18n.t("flagger.short." + f[2]) + " \u00a77\u00d7" + f[1],
                        GameFlagger.cheatOf(f[2]), y, mouseX, mouseY);
            }
            List<String> nearby = game.playersAround();
            // The in-game header is drawn only when the first non-flagged player is reached, so no
            // empty section appears.
            boolean headerDone = false;
            for (String name : nearby) {
                if (flaggedNames.contains(name.toLowerCase(Locale.ROOT))) {
                    continue; // already listed as flagged
                }
                if (!headerDone) {
                    y += 4;
                    CleanFont.get().a(I18n.t("finder.in_game"), x, y, Draw.TEXT_MUTED, false);
                    y += 12;
                    headerDone = true;
                }
                y = row(name, "", null, y, mouseX, mouseY);
            }
        }

        String close = I18n.t("report.cancel");
        int cw = CleanFont.get().a(close) + 16;
        int cx = px + W - 12 - cw;
        Draw.roundedRect(cx, y + 4, cx + cw, y + 20, 3,
                Draw.inside(mouseX, mouseY, cx, y + 4, cw, 16) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        CleanFont.get().a(close, cx + 8, y + 8, Draw.TEXT, false);
        // Passing null to j.a is the close action, the same call the row clicks make with a
        // screen.
        area(cx, y + 4, cw, 16, () -> j.a((axu) null));
        y += 30;

        bfl.F();
        // If the measured height changed, it is stored and b() reruns to refit scale and position.
        // Once the content stops changing, this settles after one frame.
        if (y - py != height) {
            height = y - py;
            b();
        }
        super.a(realMouseX, realMouseY, partialTicks);
    }

    /** One player row: head, name, and an optional right aligned badge; click reports them. */
    private int row(String name, String right, String cheat, int y, int mouseX, int mouseY) {
        int x = px + 12;
        int w = W - 24;
        // The hit box is ROW - 2 tall, so the 2-unit gap between rows is not clickable.
        boolean hover = Draw.inside(mouseX, mouseY, x, y, w, ROW - 2);
        Draw.roundedRect(x, y, x + w, y + ROW - 2, 3, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        Heads.draw(game.skinOfName(name), x + 3, y + 3, 10);

        int rightW = CleanFont.get().a(right);
        // The name is cut to the width left after the badge and the margins.
        CleanFont.get().a(CleanFont.get().a(name, w - rightW - 24), x + 17, y + 4, Draw.TEXT, false);
        CleanFont.get().a(right, x + w - 5 - rightW, y + 4, 0xFFFFFFFF, false);
        // The row's name and cheat key are captured so the click reports that player; reportGate
        // decides which screen actually opens.
        area(x, y, w, ROW - 2, () -> j.a(game.reportGate(new ReportScreen(game, name, null, cheat))));
        return y + ROW;
    }

    @Override
    protected void a(int realMouseX, int realMouseY, int button) throws IOException {
        // Only button 0 triggers actions.
        if (button != 0) {
            return;
        }
        int mouseX = (int) (realMouseX / scale);
        int mouseY = (int) (realMouseY / scale);
        // The first matching area wins. Returning at once matters because the action may replace
        // this screen.
        for (int i = 0; i < areas.size(); i++) {
            int[] a = areas.get(i);
            if (Draw.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
