/*
 * Draws a leaderboard panel with two sources, ranked and Hypixel, each with its own set of board
 * keys shown as chips. Board data arrives through a callback from game.leaderboards and fills
 * boards, or sets failed when the callback receives null. Each call to a(int,int,float) lays out
 * the header, the source toggle, the chips, a clipped and scrollable list and a pinned row for the
 * local player, and records every clickable rectangle with its action in the parallel lists areas
 * and actions. The click handler divides the mouse position by the same scale and runs the first
 * recorded area that contains it, so clicks always act on the last frame drawn.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import unnamed.avn;
import unnamed.avr;
import unnamed.axu;
import unnamed.bfl;

// compact leaderboard panel drawn over the main menu. two sources behind the
// source switch: the ranked boards and the Hypixel boards. this only lays out
// the rows the leaderboard response already carries.
final class LeaderboardScreen extends axu {

    /**
     * ranked board keys in chip order; the first entry is the default board, and each key is also
     * looked up in boards and matched in boardTitle, valueText and selfRow
     */
    private static final String[] RANKED = {"elo", "wins", "mvps", "streak", "winLossRatio",
            "peakElo", "gamesPlayed", "losses"};
    /**
     * Hypixel board keys; hx_beds and hx_kills are the ones ownBoard flags
     */
    private static final String[] HYPIXEL = {"hx_level", "hx_wins", "hx_finals", "hx_beds", "hx_kills"};
    /**
     * W is the panel width before scaling and ROW the height of one list row; one wheel step
     * scrolls 3 rows, which is 42
     */
    private static final int W = 320, ROW = 14;

    private final LookoutGame game;
    /**
     * stays null until the callback runs; together with failed it tells "loading" apart from
     * "failed"
     */
    private Map<String, List<LookoutApi.LbRow>> boards;
    private boolean failed;
    private boolean hypixel;             // source: false = ranked, true = Hypixel
    private String board = "elo";
    /**
     * pixel offset into the list; it is clamped only while drawing, not when the wheel changes it
     */
    private int scroll;

    private float scale = 1f;
    /**
     * set in b(); the panel position and height share the units of the mouse coordinates after
     * they are divided by scale
     */
    private int px, py, panelH;
    /**
     * entry i of areas is the {x, y, w, h} rectangle for entry i of actions, and both lists are
     * rebuilt on every draw
     */
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    LeaderboardScreen(LookoutGame game) {
        this.game = game;
        // open on the source matching the current game mode
        this.hypixel = game.playingMode() != null && game.playingMode() != GameMode.RANKED;
        this.board = hypixel ? HYPIXEL[0] : RANKED[0];
        // may complete after the screen is shown; a null result sets failed so the list shows the
        // failure text rather than loading forever
        game.leaderboards(b -> { boards = b; failed = (b == null); });
    }

    @Override public void b() {
        // at most 340 tall and always 10 less than m, so with m = 250 panelH is 240
        panelH = Math.min(340, m - 10);
        // never above 1, so the panel only shrinks: with l = 248, scale = 240 / 320 = 0.75
        scale = Math.min(1f, (l - 8) / (float) W);
        // with l = 248 and scale 0.75, scw = 330, so px = (330 - 320) / 2 = 5
        int scw = (int) (l / scale), sch = (int) (m / scale);
        px = (scw - W) / 2;
        // keeps the panel top at least 4 from the top even when it is taller than the free space
        py = Math.max(4, (sch - panelH) / 2);
    }

    @Override public boolean d() { return false; }

    /**
     * appends the rectangle and its action at the same index; the click handler checks them in
     * this order
     */
    private void area(int x, int y, int w, int h, Runnable r) {
        areas.add(new int[]{x, y, w, h});
        actions.add(r);
    }

    /** display title for a board key. */
    private static String boardTitle(String k) {
        // an unknown key falls back to the ELO title
        switch (k) {
            case "elo":         return "ELO";
            case "wins":        return I18n.t("lb.wins");
            case "mvps":        return "MVPs";
            case "streak":      return I18n.t("column.RBW_WS");
            case "winLossRatio":return I18n.t("column.RBW_WLR");
            case "peakElo":     return I18n.t("card.peak");
            case "gamesPlayed": return I18n.t("lb.games");
            case "losses":      return I18n.t("card.losses");
            case "hx_level":    return I18n.t("column_label.STAR");
            case "hx_wins":     return I18n.t("lb.wins");
            case "hx_finals":   return I18n.t("column_label.FINALS");
            case "hx_beds":     return I18n.t("lb.beds");
            case "hx_kills":    return I18n.t("lb.kills");
            default:            return "ELO";
        }
    }

    // draw a little pill button; returns its width
    private int chip(String label, int x, int y, boolean on, int mx, int my, Runnable act) {
        avn f = CleanFont.get();
        // 6 of padding on each side of the label, the same +12 that the chip wrapping in
        // a(int,int,float) assumes
        int w = f.a(label) + 12, h = 14;
        boolean hov = Draw.inside(mx, my, x, y, w, h);
        // a selected chip keeps the accent edge even when hovered; hover only lightens idle chips
        int edge = on ? Draw.ACCENT : (hov ? 0xFF5A5A63 : 0xFF34343B);
        Draw.roundedRect(x, y, x + w, y + h, 7, edge);
        Draw.roundedRect(x + 1, y + 1, x + w - 1, y + h - 1, 6, 0xFF151518);
        // selected chips get an extra fill of the accent colour's RGB with alpha 0x33
        if (on) Draw.roundedRect(x + 1, y + 1, x + w - 1, y + h - 1, 6, 0x33000000 | (Draw.ACCENT & 0xFFFFFF));
        f.a(label, x + 6, y + 3, on ? Draw.ACCENT : (hov ? Draw.TEXT : Draw.TEXT_MUTED), false);
        area(x, y, w, h, act);
        return w;
    }

    // the Ranked / Hypixel segmented toggle. sets source + resets board.
    private void servers(int x, int y, int w, int mx, int my) {
        int h = 20;
        Draw.roundedRect(x, y, x + w, y + h, 5, Draw.SURFACE_RAISED);
        String[] names = {I18n.t("lb.ranked"), I18n.t("lb.hypixel")};
        boolean[] isHx = {false, true};
        // each half loses 2 of inset at the outer edges, so w = 296 gives cw = 146
        int cw = (w - 4) / 2;
        for (int i = 0; i < 2; i++) {
            // lights the cell whose flag matches the current source
            boolean on = (hypixel == isHx[i]);
            int cx = x + 2 + i * cw;
            boolean hov = Draw.inside(mx, my, cx, y + 2, cw, h - 4);
            if (on) Draw.roundedRect(cx, y + 2, cx + cw, y + h - 2, 4, Draw.ACCENT);
            else if (hov) Draw.roundedRect(cx, y + 2, cx + cw, y + h - 2, 4, Draw.SURFACE_HOVER);
            // shrink the name to fit the half cell
            String lab = "\u00a7l" + names[i];
            Draw.fitted(CleanFont.get(), lab, cx + 4, y + 6, cw - 8, on ? Draw.ACCENT_INK : Draw.TEXT, false, true);
            // copied into a final local so the lambda gets this cell's source and not the loop
            // variable
            final boolean target = isHx[i];
            area(cx, y + 2, cw, h - 4, () -> pick(target));
        }
    }

    @Override public void a(int mxReal, int myReal, float pt) {
        // darken the menu behind the panel; a plain opaque fill under DevCapture
        a(0, 0, l, m, DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);
        // hit tests run in panel units, the same conversion the click handler uses
        int mx = (int) (mxReal / scale), my = (int) (myReal / scale);
        bfl.E();
        bfl.a(scale, scale, 1f);
        // cleared before anything is drawn, so only this frame's widgets can be clicked
        areas.clear();
        actions.clear();

        int margin = 12;
        Draw.roundedRect(px, py, px + W, py + panelH, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + W, py + 3, 2, Draw.ACCENT);

        int x0 = px + margin, y = py + 10;
        avn f = CleanFont.get();
        f.a("\u00a7l" + I18n.t("lb.title"), (float) x0, (float) y, 0xFFFFFFFF);
        // right-aligned source attribution (visual only)
        String src = ownBoard() ? "\u00a78Lookout" : (hypixel ? "\u00a78hypixel.net" : "\u00a78compmc.net");
        // right-aligned: starts at the panel's right edge minus the margin minus the text width
        f.a(src, px + W - margin - f.a(src), y, 0xFFFFFFFF, false);
        y += 14;

        // server toggle: Ranked (compmc) ↔ Hypixel
        servers(x0, y, W - 2 * margin, mx, my);
        y += 26;

        // board chips, wrapping onto new rows
        int cx = x0, chipW;
        for (String b : (hypixel ? HYPIXEL : RANKED)) {
            chipW = f.a(boardTitle(b)) + 12;
            // a chip that would cross the right margin starts a new chip row 17 lower at x0
            if (cx + chipW > px + W - margin) { cx = x0; y += 17; }
            // choosing a board also resets scroll so the new list starts at the top
            int used = chip(boardTitle(b), cx, y, b.equals(board), mx, my, () -> { board = b; scroll = 0; });
            cx += used + 4;
        }
        y += 20;

        // boards computed by Lookout itself get a note
        if (ownBoard()) {
            f.a("\u00a77" + I18n.t("lb.own_note"), x0, y - 3, 0xFFFFFFFF, false);
            y += 11;
        }

        // rows
        int listTop = y;
        int pinH = 20;                              // room for the "your place" pin row
        // what remains after the header, the pin and 10 of bottom padding: with one chip row and
        // no note listTop is py + 70, so with panelH 340 listH = 340 - 10 - 20 - 70 = 240, about
        // 17 rows
        int listH = py + panelH - 10 - pinH - listTop;
        List<LookoutApi.LbRow> rows = (boards == null) ? null : boards.get(board);
        // ranked may not be open yet; say so instead of showing the list
        boolean soon = !hypixel && game.rankedSoon();

        if (soon) {
            f.a("\u00a7e" + I18n.t("ranked.soon"), x0, y + 4, 0xFFFFFFFF, false);
        } else if (boards == null || rows == null || rows.isEmpty()) {
            // null boards means the fetch failed or is still loading; a missing or empty list for
            // this board means the board is empty
            String t = (boards == null) ? (failed ? I18n.t("cmd.sc_failed") : I18n.t("card.loading"))
                                        : I18n.t("lb.empty");
            f.a("\u00a77" + t, x0, y + 4, 0xFFFFFFFF, false);
        } else {
            int content = rows.size() * ROW;
            // 50 rows give content 700, so with listH 240 maxScroll is 460
            int maxScroll = Math.max(0, content - listH);
            // the wheel handler never bounds scroll, so it is pulled back into 0..maxScroll here
            scroll = Math.max(0, Math.min(scroll, maxScroll));
            String me = game.selfName();
            bfl.F();
            // clip turns the list band into window pixels so rows scrolled past it are cut off
            clip(x0 - 2, listTop, W - 2 * margin + 4, listH);
            bfl.E();
            bfl.a(scale, scale, 1f);
            int ry = listTop - scroll;
            // rows only take clicks while the pointer is inside the list band, so a row hidden by
            // the clip can't catch clicks meant for the chips above
            boolean inList = (my >= listTop && my <= listTop + listH);
            for (LookoutApi.LbRow r : rows) {
                // skips rows that don't overlap the visible band
                if (ry + ROW >= listTop && ry <= listTop + listH) {
                    // names are matched case-insensitively, as in selfRow
                    boolean you = (me != null && me.equalsIgnoreCase(r.name));
                    row(r, x0, ry, you, inList && Draw.inside(mx, my, x0 - 2, ry, W - 2 * margin + 4, ROW));
                    if (inList) area(x0 - 2, ry, W - 2 * margin + 4, ROW, () -> open(r.name));
                }
                ry += ROW;
            }
            // turned off before the scrollbar and pin, which lie outside the list band
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            if (maxScroll > 0) {
                // thumb height is proportional with a minimum of 12: 240 * 240 / 700 = 82, and at
                // scroll 230 the thumb sits (240 - 82) * 230 / 460 = 79 below listTop
                int sbH = Math.max(12, listH * listH / content);
                int sby = listTop + (listH - sbH) * scroll / maxScroll;
                Draw.roundedRect(px + W - 8, sby, px + W - 5, sby + sbH, 1, Draw.TRACK);
            }

            // your place, pinned below the list
            int pinY = listTop + listH + 4;
            a(x0 - 2, pinY - 3, x0 + W - 22, pinY - 2, Draw.SURFACE_RAISED); // separator
            // may return a row already on the board, in which case the pin repeats it
            LookoutApi.LbRow mine = selfRow(rows, me);
            if (mine != null) {
                row(mine, x0, pinY, true, Draw.inside(mx, my, x0 - 2, pinY, W - 2 * margin + 4, ROW));
                area(x0 - 2, pinY, W - 2 * margin + 4, ROW, () -> open(mine.name));
            }
        }

        bfl.F();
        super.a(mxReal, myReal, pt);
    }

    // boards that Lookout computes itself rather than the source site
    private boolean ownBoard() {
        // only these two keys count as Lookout-computed, and both belong to the Hypixel source
        return "hx_beds".equals(board) || "hx_kills".equals(board);
    }

    // switch source, and land on that source's first board
    private void pick(boolean hx) {
        hypixel = hx;
        board = hx ? HYPIXEL[0] : RANKED[0];
        scroll = 0;
    }

    // open the clicked player's profile, coming back to this board
    private void open(String player) {
        // hands over this screen and whether the ranked source is showing
        j.a(new ProfileCardScreen(game, player, this, !hypixel));
    }

    // one leaderboard row: position, head, name (ranked names in their rank colour,
    // hypixel names in white), and the board's value
    private void row(LookoutApi.LbRow r, int x0, int ry, boolean you, boolean hov) {
        avn f = CleanFont.get();
        // the local player's row is tinted translucent yellow, which wins over the hover tint
        if (you) Draw.roundedRect(x0 - 2, ry, x0 + W - 22, ry + ROW - 1, 2, 0x55FFFF55);
        else if (hov) Draw.roundedRect(x0 - 2, ry, x0 + W - 22, ry + ROW - 1, 2, Draw.SURFACE_HOVER);
        int tx = x0;
        // pos 0 or below shows as 100+, ranks 1 to 3 are gold: pos 2 gives "#2" in gold and pos 12
        // gives "#12" in grey
        String pos = (r.pos <= 0) ? "\u00a77100+" : ((r.pos <= 3) ? "\u00a76" : "\u00a77") + "#" + r.pos;
        f.a(pos, tx, ry + 3, 0xFFFFFFFF, false); tx += 30;
        Heads.draw(game.skinOfName(r.name), tx, ry + 2, 10); tx += 14;
        String nameCol = hypixel ? "\u00a7f" : ("\u00a7" + RbwStats.colorOf(r.rank)); // rank colour for ranked, white for hypixel
        f.a(nameCol + r.name, tx, ry + 3, 0xFFFFFFFF, false);
        // the rank label only appears on ranked boards, and only when the row carries a rank
        String rankText = (!hypixel && r.rank != null) ? ("\u00a78" + r.rank + "  ") : "";
        String val = rankText + valueText(r);
        // right-aligned to 26 from the panel's right edge
        f.a(val, x0 + W - 26 - f.a(val), ry + 3, 0xFFFFFFFF, false);
    }

    // your own stats as a leaderboard-shaped row for the pin below the list, or null
    // when there's nothing of yours to show
    private LookoutApi.LbRow selfRow(List<LookoutApi.LbRow> rows, String me) {
        // no name means no pin at all
        if (me == null || me.isEmpty()) return null;
        for (LookoutApi.LbRow r : rows) {
            if (me.equalsIgnoreCase(r.name)) return r;   // already placed on this board
        }
        LookoutApi.LbRow mine = new LookoutApi.LbRow();
        mine.name = me;
        // a pin built here stays at 0 (shown as 100+) unless the elo board supplies a known
        // position below
        mine.pos = 0;                                    // off the board, shown as 100+

        if (hypixel) {
            // on hypixel boards you only get a row while you're in the current lobby
            LobbyPlayer lp = game.findInLobby(me);
            PlayerResult res = (lp == null) ? null : game.knownResult(lp);
            // requires a known and successful lookup; otherwise no pin
            if (res == null || !res.isOk()) return null;
            // any key not matched above, in practice hx_finals, falls back to final kills
            mine.value = "hx_level".equals(board) ? res.stats.star
                    : "hx_wins".equals(board) ? res.stats.wins
                    : "hx_beds".equals(board) ? res.stats.bedsBroken
                    : "hx_kills".equals(board) ? res.stats.kills
                    : res.stats.finalKills;
            return mine;
        }

        RbwStats s = game.rbwOf(me);
        if (s == null) return null;                      // no stats known
        mine.rank = s.rank;
        mine.elo  = s.elo;
        // only the elo board uses the stored position; other boards show 100+ for a pin built here
        if ("elo".equals(board) && s.position != null) mine.pos = s.position;

        // the pin's value for the current board
        switch (board) {
            case "wins":        mine.value = s.wins;   break;
            case "mvps":        mine.value = s.mvps;   break;
            case "streak":      mine.value = s.streak; break;
            // with zero losses the ratio is just the wins: 10 wins and 0 losses give 10, while 10
            // wins and 4 losses give 2.5
            case "winLossRatio":mine.value = (s.losses == 0) ? s.wins : (s.wins / (double) s.losses);
                                break;
            case "peakElo":     mine.value = s.peakElo; break;
            // games played is wins plus losses
            case "gamesPlayed": mine.value = s.wins + s.losses; break;
            case "losses":      mine.value = s.losses; break;
            default:            mine.value = s.elo;    break;
        }
        return mine;
    }

    private String valueText(LookoutApi.LbRow r) {
        switch (board) {
            // casting to long drops any fraction, so 1234.9 shows as 1234
            case "elo":         return "\u00a7" + RbwStats.colorOf(r.rank) + (long) r.value;
            case "wins":        return "\u00a7f" + (long) r.value;
            case "mvps":        return "\u00a7e" + (long) r.value;
            case "streak":      return "\u00a7a" + (long) r.value;
            // Locale.ROOT keeps a dot as the decimal separator in every language
            case "winLossRatio":return "\u00a7f" + String.format(Locale.ROOT, "%.2f", r.value);
            // the colour comes from the rank that matches the peak value, not from the row's
            // current rank
            case "peakElo":     return "\u00a7" + RbwStats.colorOf(RbwStats.rankOf((int) r.value)) + (long) r.value;
            case "gamesPlayed": return "\u00a7f" + (long) r.value;
            case "losses":      return "\u00a7f" + (long) r.value;
            case "hx_level":    return StatColors.star((int) r.value);
            case "hx_wins":     return "\u00a7f" + (long) r.value;
            case "hx_finals":   return "\u00a7c" + (long) r.value;
            case "hx_beds":     return "\u00a7b" + (long) r.value;
            case "hx_kills":    return "\u00a7f" + (long) r.value;
            default:            return "\u00a7" + RbwStats.colorOf(r.rank) + (long) r.value;
        }
    }

    private void clip(int x, int y, int w, int h) {
        // rs combines avr(j).e() with scale to turn panel units into the pixel units glScissor
        // takes
        float rs = new avr(j).e() * scale;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor counts y from the bottom, so the bottom edge y + h is subtracted from j.e
        GL11.glScissor(Math.round(x * rs), Math.round(j.e - (y + h) * rs),
                Math.round(w * rs), Math.round(h * rs));
    }

    @Override public void k() throws IOException {
        super.k();
        int wheel = Mouse.getEventDWheel();
        // one step up lowers scroll by 42 and one step down raises it by 42; the clamp happens on
        // the next draw
        if (wheel != 0) scroll -= Integer.signum(wheel) * ROW * 3;
    }

    @Override protected void a(int mxReal, int myReal, int btn) throws IOException {
        // any button other than button 0 is ignored
        if (btn != 0) return;
        int mx = (int) (mxReal / scale), my = (int) (myReal / scale);
        for (int i = 0; i < areas.size(); i++) {
            int[] r = areas.get(i);
            // the first area that contains the point wins and runs alone, so overlapping areas
            // never fire twice
            if (Draw.inside(mx, my, r[0], r[1], r[2], r[3])) { actions.get(i).run(); return; }
        }
    }
}
