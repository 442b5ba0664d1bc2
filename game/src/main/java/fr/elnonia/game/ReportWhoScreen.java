/*
 * Lists the games the player can report from and, beside the picked game, the players who were in
 * it. Clicking a player replaces this screen with a ReportScreen that carries that game's id. The
 * constructor builds the choices once, in this order: the players around (current game or replay),
 * this session's past games, then your own ranked games without yourself. Each draw rebuilds the
 * clickable areas and their actions as two parallel lists, and a click, mapped into the same
 * scaled space, runs the first area that contains it. The drawing also measures the panel height,
 * and b() rescales to the new height when it changes.
 */
package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.axu;
import unnamed.bfl;

/**
 * <b>Who do you want to report?</b> A list of games — the current game or
 * replay, the past games of this session, and your ranked games — and the
 * players of the picked game beside it. Clicking a player opens the report form.
 */
final class ReportWhoScreen extends axu {

    /**
     * Logical panel width; scale shrinks the whole panel when it does not fit in l minus 8.
     */
    private static final int W = 330;
    /**
     * Row pitch; each row box is ROW - 2 tall, which leaves a 2-unit gap between rows.
     */
    private static final int ROW = 16;

    private final LookoutGame game;

    /** One game worth reporting from, and who was in it. */
    private static final class Choice {
        /**
         * May hold § colour codes; the selected row drops its "§7" grey so the label reads on the
         * accent fill.
         */
        final String label;
        /** Null when there is no ranked game id to send along. */
        final String gameId;
        /**
         * For ranked choices your own name is already filtered out; other choices keep the list as
         * given.
         */
        final List<String> players;

        Choice(String label, String gameId, List<String> players) {
            this.label = label;
            this.gameId = gameId;
            this.players = players;
        }
    }

    /**
     * Index order matches display order: current game, past games, then ranked games.
     */
    private final List<Choice> choices = new ArrayList<>();
    /** The selected game; preselects the ranked game matching the given id. */
    private int selected;

    private int panelX;
    private int panelY;
    /**
     * A first guess; the height measured during drawing replaces it.
     */
    private int panelHeight = 220;
    private float scale = 1f;
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    ReportWhoScreen(LookoutGame game, String gameId) {
        this.game = game;
        // The current game or replay is listed only when someone is around, so index 0 is not
        // always the current game.
        List<String> around = game.playersAround();
        if (!around.isEmpty()) {
            choices.add(new Choice(I18n.t(game.inReplay() ? "reportwho.this_replay" : "reportwho.this_game"),
                    null, around));
        }
        for (LookoutGame.PastGame g : game.pastGames())
            choices.add(new Choice(g.label, null, g.players));
        for (RbwStats.Game g : game.myRankedGames()) {
            List<String> others = new ArrayList<>();
            // Compared case-insensitively, so you never appear as someone to report in your own
            // ranked games.
            for (String p : g.players()) if (!p.equalsIgnoreCase(game.selfName())) others.add(p);
            choices.add(new Choice(g.gameId + "  §7" + (g.map == null ? "" : g.map)
                    + (g.won ? " §a✔" : " §c✘"), g.gameId, others));
            // When no ranked game matches, selected stays 0 and the first choice opens selected;
            // when several match, the last one wins.
            if (g.gameId.equals(gameId)) selected = choices.size() - 1;
        }
    }

    @Override
    public void b() {
        // The smaller fit ratio, capped at 1 so the panel is never enlarged; for example, l = 300
        // gives (300 - 8) / 330 ≈ 0.885.
        scale = Math.min(1f, Math.min((l - 8f) / W, (m - 8f) / panelHeight));
        // Centred in virtual units: l / scale is the width that, once scaled, fills l.
        panelX = ((int) (l / scale) - W) / 2;
        panelY = Math.max(4, ((int) (m / scale) - panelHeight) / 2);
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
    public void a(int realMx, int realMy, float partialTicks) {
        a(0, 0, l, m, 0x88000000);
        // The cursor is divided by the same scale the drawing uses, so hover tests line up with
        // the scaled boxes.
        int mx = (int) (realMx / scale);
        int my = (int) (realMy / scale);

        bfl.E();
        bfl.a(scale, scale, 1f);
        // Rebuilt each frame so the click handler tests exactly what was last drawn.
        areas.clear();
        actions.clear();

        int top = panelY;
        Draw.roundedRect(panelX, top, panelX + W, top + panelHeight, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(panelX, top, panelX + W, top + 3, 2, Draw.ACCENT);

        int x0 = panelX + 12;
        int y = top + 12;
        CleanFont.get().a(CleanFont.get().a(I18n.t("reportwho.title"), W - 24),
                (float) x0, (float) y, 0xffffffff);
        y += 16;

        // Two columns: the game to report from on the left, who was in it on
        // the right — picking a game swaps the players.
        int columnsTop = y;
        int leftW = 150;
        int rightX = x0 + leftW + 10;
        int rightW = W - 24 - leftW - 10;
        if (choices.isEmpty()) {
            for (String line : CleanFont.get().c("§7" + I18n.t("report.who_none"), W - 24)) {
                CleanFont.get().a(line, x0, y, 0xffffffff, false);
                y += 10;
            }
            y += 8;
        } else {
            // Column headers.
            CleanFont.get().a(I18n.t("reportwho.game"), x0, y, Draw.TEXT_MUTED, false);
            CleanFont.get().a(I18n.t("reportwho.player"), rightX, y, Draw.TEXT_MUTED, false);
            y += 12;
            int ly = y;
            for (int i = 0; i < choices.size(); i++) {
                int index = i;
                Choice c = choices.get(i);
                boolean on = i == selected;
                // Only ranked choices get a watch button; their row narrows by its width plus a
                // 3-unit gap.
                int watchW = c.gameId == null ? 0 : CleanFont.get().a(I18n.t("reportwho.watch")) + 8;
                int rowW = leftW - (watchW == 0 ? 0 : watchW + 3);
                Draw.roundedRect(x0, ly, x0 + rowW, ly + ROW - 2, 3,
                        on ? Draw.ACCENT
                                : Draw.inside(mx, my, x0, ly, rowW, ROW - 2) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                String label = CleanFont.get().a(on ? c.label.replace("§7", "") : c.label, rowW - 8);
                CleanFont.get().a(label, x0 + 4, ly + 3, on ? Draw.ACCENT_INK : Draw.TEXT, false);
                // The loop index is copied into index so the lambda can capture it.
                area(x0, ly, rowW, ROW - 2, () -> selected = index);
                if (c.gameId != null) {
                    // Watch the replay of this ranked game.
                    String id = c.gameId;
                    int wx = x0 + rowW + 3;
                    Draw.roundedRect(wx, ly, wx + watchW, ly + ROW - 2, 3,
                            Draw.inside(mx, my, wx, ly, watchW, ROW - 2) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                    CleanFont.get().a(I18n.t("reportwho.watch"), wx + 4, ly + 3, Draw.TEXT, false);
                    // The screen closes first, then the replay starts.
                    area(wx, ly, watchW, ROW - 2, () -> {
                        j.a((axu) null);
                        game.watchReplay(id);
                    });
                }
                ly += ROW;
            }

            int ry = y;
            // Clamped to the last choice, so the lookup cannot go past the end of the list.
            Choice c = choices.get(Math.min(selected, choices.size() - 1));
            for (String player : c.players) {
                Draw.roundedRect(rightX, ry, rightX + rightW, ry + ROW - 2, 3,
                        Draw.inside(mx, my, rightX, ry, rightW, ROW - 2) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
                Heads.draw(game.skinOfName(player), rightX + 3, ry + 2, 10);
                CleanFont.get().a(CleanFont.get().a(player, rightW - 20), rightX + 16, ry + 3, Draw.TEXT, false);
                // Non-ranked choices pass a null game id, so the report form opens without one.
                area(rightX, ry, rightW, ROW - 2, () ->
                        j.a(new ReportScreen(game, player, c.gameId)));
                ry += ROW;
            }
            // The cancel button goes below whichever column is taller.
            y = Math.max(ly, ry) + 6;
        }

        String cancel = I18n.t("report.cancel");
        int cw = CleanFont.get().a(cancel) + 16;
        int cx = panelX + W - 12 - cw;
        Draw.roundedRect(cx, y, cx + cw, y + 16, 3, Draw.inside(mx, my, cx, y, cw, 16) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        CleanFont.get().a(cancel, cx + 8, y + 4, Draw.TEXT, false);
        area(cx, y, cw, 16, () -> j.a((axu) null));
        y += 26;

        bfl.F();
        int needed = y - top;
        // A changed height makes b() recompute scale and position, so the corrected layout appears
        // on the next frame.
        if (needed != panelHeight && columnsTop > 0) {
            panelHeight = needed;
            b();
        }
        super.a(realMx, realMy, partialTicks);
    }

    @Override
    protected void a(int mx, int my, int button) throws IOException {
        // Only the left button runs areas.
        if (button != 0) return;
        mx = (int) (mx / scale);
        my = (int) (my / scale);
        for (int i = 0; i < areas.size(); i++) {
            int[] bounds = areas.get(i);
            // The first registered area that contains the click wins; returning stops any
            // overlapping area from running too.
            if (Draw.inside(mx, my, bounds[0], bounds[1], bounds[2], bounds[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
