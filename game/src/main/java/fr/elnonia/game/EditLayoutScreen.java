/*
 * Runs an editor over the game's on-screen pieces, where each piece writes its position, scale and
 * on switch straight into the shared LookoutConfig. The constructor builds one anonymous Piece per
 * piece. Each pass of the drawing override calls every piece's draw and keeps the returned box in
 * its bounds. The press and drag overrides then pick a target from those boxes and move or resize
 * it through moveTo and resize, and b clears the drag. Bounds, the linked group, guide lines and
 * button boxes are fields shared by drawing and input, so input always acts on what the last draw
 * recorded.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import unnamed.avr;
import unnamed.axu;
import unnamed.bfd;
import unnamed.bfl;
import unnamed.bfx;
import unnamed.bms;
import unnamed.zx;
import unnamed.zy;

/**
 * The layout editor: a canvas of every piece on screen. Drag one piece and the pieces touching it follow as a
 * group; drag the handle to resize; the gear opens that piece's settings; the eye hides or shows it; the preset
 * buttons lay everything out at once.
 */
final class EditLayoutScreen extends axu {

    /** One piece of the screen. The frame and the handle are drawn around whatever the piece draws for itself. */
    private abstract static class Piece {
        /**
         * Serves as the I18n key of the name row and as the switch key for settingsOf and
         * canToggle; the tab key is also special-cased by the resize drag.
         */
        final String key;
        /**
         * Holds x, y, width and height as last drawn. It stays a zero box until the first draw
         * replaces it.
         */
        int[] bounds = {0, 0, 0, 0};

        Piece(String key) {
            this.key = key;
        }

        /** Draws the piece and returns x, y, width, height. */
        abstract int[] draw(int sw, int sh);

        /**
         * Implementations clamp with bounds[2] and bounds[3], so bounds must already hold the size
         * from a draw.
         */
        abstract void moveTo(int x, int y, int sw, int sh);

        /**
         * Receives the unclamped scale computed during a resize drag, which may be negative or
         * huge. Each implementation clamps it through a LookoutConfig range.
         */
        abstract void resize(int scale);

        /**
         * Read once, when a resize grab starts, to become grabScale.
         */
        abstract int scale();

        /** Does the user want it on. Pieces without an on switch are always shown. */
        boolean shown() {
            return true;
        }

        /**
         * Does nothing by default. canToggle decides whether the eye is offered at all.
         */
        void toggle() {
        }
    }

    // Size of the resize handle.
    private static final int HANDLE = 6;

    private final LookoutGame game;
    private final axu parent;
    private final List<Piece> pieces = new ArrayList<>();
    /**
     * Null means no drag is under way. resizing then chooses between resizing and moving this
     * piece.
     */
    private Piece dragging;
    private boolean resizing;
    /**
     * While moving, grabX and grabY are the pointer's offset inside the piece. While resizing,
     * grabX is the piece's left edge, and grabScale and grabW are its scale and width at the grab.
     */
    private int grabX, grabY, grabScale, grabW;
    /**
     * When set, drawing uses a flat fill, parks every piece off screen with zero size and makes
     * the logo backdrop and button opaque.
     */
    static boolean hubOnly;

    EditLayoutScreen(LookoutGame game, axu parent) {
        this.game = game;
        this.parent = parent;
        // Preview the mode being played, or Bed Wars when not in a game.
        GameMode playing = game.playingMode();
        game.previewMode(playing != null ? playing : GameMode.BEDWARS);
        // Every piece captures this config object, so each drag step writes into it at once.
        // Saving happens in m() or on a preset click.
        LookoutConfig config = game.config();
        pieces.add(new Piece("layout.piece.tab") {
            @Override int[] draw(int sw, int sh) { return game.previewTab(new avr(j)); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                // Only the vertical offset is stored and x is ignored. min(y, sh - height) keeps
                // the bottom on screen before the TAB_Y range clamp.
                config.tabY = LookoutConfig.TAB_Y.clamp(Math.min(y, sh - bounds[3]));
            }
            @Override void resize(int scale) { config.tabScale = LookoutConfig.TAB_SCALE.clamp(scale); }
            @Override int scale() { return config.tabScale; }
        });
        pieces.add(new Piece("layout.piece.session") {
            @Override int[] draw(int sw, int sh) {
                SessionHud h = game.sessionHud();
                h.drawAt(config.hudX, config.hudY);
                return new int[]{config.hudX, config.hudY, h.width(), h.height()};
            }
            @Override void moveTo(int x, int y, int sw, int sh) {
                // Keeps the box fully on screen. With sw 320, width 80 and x 300, x becomes
                // min(240, 300) = 240. If the box is wider than the screen, sw - width is negative
                // and the max gives 0.
                config.hudX = Math.max(0, Math.min(sw - bounds[2], x));
                config.hudY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.hudScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.hudScale; }
            @Override boolean shown() { return config.sessionHud; }
            @Override void toggle() { config.sessionHud = !config.sessionHud; }
        });
        pieces.add(new Piece("layout.piece.toasts") {
            @Override int[] draw(int sw, int sh) { return Notifier.drawDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.toastX = Math.max(0, Math.min(sw - bounds[2], x));
                // The bottom limit uses a height of at least 10, so an empty demo of height 0 on a
                // 240-high screen can still go no lower than 230.
                config.toastY = Math.max(0, Math.min(sh - Math.max(10, bounds[3]), y));
            }
            // The toasts, like every piece except the tab, reuse the HUD_SCALE range.
            @Override void resize(int scale) { config.toastScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.toastScale; }
        });
        pieces.add(new Piece("layout.piece.timers") {
            @Override int[] draw(int sw, int sh) { return game.timers().drawDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.timersX = Math.max(0, Math.min(sw - bounds[2], x));
                config.timersY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.timersScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.timersScale; }
            // Shown only when timers are on and placed on the HUD. Toggling from any other place
            // turns timers on and moves them back to the HUD rather than off.
            @Override boolean shown() { return config.timers && "HUD".equals(config.timersPlace); }
            @Override void toggle() {
                if (config.timers && "HUD".equals(config.timersPlace)) config.timers = false;
                else { config.timers = true; config.timersPlace = "HUD"; }
            }
        });
        pieces.add(new Piece("layout.piece.ping") {
            @Override int[] draw(int sw, int sh) { return game.pingHud().drawDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.pingX = Math.max(0, Math.min(sw - bounds[2], x));
                config.pingY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.pingScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.pingScale; }
            @Override boolean shown() { return config.showPing && config.pingPanel; }
            @Override void toggle() {
                // Turns the panel on (and ping with it) unless both are already on; otherwise only the panel
                // goes off.
                boolean on = !config.showPing || !config.pingPanel;
                // Traces: ping off and panel on gives on = true, so both end on; both on gives on
                // = false, so ping stays on and only the panel goes off.
                config.showPing = config.showPing || on;
                config.pingPanel = on;
            }
        });
        pieces.add(new Piece("layout.piece.party") {
            @Override int[] draw(int sw, int sh) { return game.partyHud().drawDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.partyX = Math.max(0, Math.min(sw - bounds[2], x));
                config.partyY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.partyScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.partyScale; }
            @Override boolean shown() { return config.partyPanel; }
            @Override void toggle() { config.partyPanel = !config.partyPanel; }
        });
        pieces.add(new Piece("layout.piece.team") {
            @Override int[] draw(int sw, int sh) { return game.panels().drawTeamDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.teamX = Math.max(0, Math.min(sw - bounds[2], x));
                config.teamY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.teamScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.teamScale; }
            @Override boolean shown() { return config.teamPanel; }
            @Override void toggle() { config.teamPanel = !config.teamPanel; }
        });
        pieces.add(new Piece("layout.piece.upgrades") {
            @Override int[] draw(int sw, int sh) { return game.panels().drawUpgradesDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.upgradesX = Math.max(0, Math.min(sw - bounds[2], x));
                config.upgradesY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.upgradesScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.upgradesScale; }
            @Override boolean shown() { return config.upgradesPanel; }
            @Override void toggle() { config.upgradesPanel = !config.upgradesPanel; }
        });
        pieces.add(new Piece("layout.piece.height") {
            @Override int[] draw(int sw, int sh) { return game.panels().drawHeightDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.heightX = Math.max(0, Math.min(sw - bounds[2], x));
                config.heightY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.heightScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.heightScale; }
            @Override boolean shown() { return config.heightPanel; }
            @Override void toggle() { config.heightPanel = !config.heightPanel; }
        });
        pieces.add(new Piece("layout.piece.base") {
            @Override int[] draw(int sw, int sh) { return game.panels().drawBaseDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.baseX = Math.max(0, Math.min(sw - bounds[2], x));
                config.baseY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.baseScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.baseScale; }
            @Override boolean shown() { return config.basePanel; }
            @Override void toggle() { config.basePanel = !config.basePanel; }
        });
        pieces.add(new Piece("layout.piece.ender") {
            // The same chest demo serves both chest pieces; the last argument is false here and
            // true for the team chest piece below.
            @Override int[] draw(int sw, int sh) { return game.panels().drawChestDemo(sw, sh, false); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.enderX = Math.max(0, Math.min(sw - bounds[2], x));
                config.enderY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.enderScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.enderScale; }
            @Override boolean shown() { return config.enderShown; }
            @Override void toggle() { config.enderShown = !config.enderShown; }
        });
        pieces.add(new Piece("layout.piece.team_chest") {
            @Override int[] draw(int sw, int sh) { return game.panels().drawChestDemo(sw, sh, true); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.teamChestX = Math.max(0, Math.min(sw - bounds[2], x));
                config.teamChestY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.teamChestScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.teamChestScale; }
            @Override boolean shown() { return config.teamChestShown; }
            @Override void toggle() { config.teamChestShown = !config.teamChestShown; }
        });
        pieces.add(new Piece("layout.piece.pinned") {
            @Override int[] draw(int sw, int sh) { return game.pinnedCard().drawDemo(sw, sh); }
            @Override void moveTo(int x, int y, int sw, int sh) {
                config.pinX = Math.max(0, Math.min(sw - bounds[2], x));
                config.pinY = Math.max(0, Math.min(sh - bounds[3], y));
            }
            @Override void resize(int scale) { config.pinScale = LookoutConfig.HUD_SCALE.clamp(scale); }
            @Override int scale() { return config.pinScale; }
        });
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        // A flat colour in hub-only or plain-background mode, otherwise a dark veil with slowly drifting soft
        // blobs.
        if (hubOnly) {
            a(0, 0, l, m, 0xFFFF00FF);
        } else if (DevCapture.plainBackground()) {
            a(0, 0, l, m, 0xFF0C0C0F);
        } else {
            a(0, 0, l, m, 0x66000000);
            long t = System.currentTimeMillis();
            // Both offsets swing within 6% of l and m. sin(t / 4200) repeats every 2π × 4200 ms,
            // about 26 s, and cos(t / 5300) about every 33 s. The two dark blobs use them with
            // opposite signs, so they drift apart and together.
            float shift = (float) Math.sin(t / 4200.0) * l * 0.06f;
            float sway = (float) Math.cos(t / 5300.0) * m * 0.06f;
            softBlob(l * 0.30f + shift, m * 0.38f - sway, Math.max(l, m) * 0.55f, 0x0C0C12, 140);
            softBlob(l * 0.74f - shift, m * 0.66f + sway, Math.max(l, m) * 0.48f, 0x0A0A10, 140);
            // A third, fixed blob in the accent colour, with a centre alpha of 20 against 140,
            // tints the middle.
            softBlob(l * 0.50f, m * 0.50f, Math.max(l, m) * 0.42f, Draw.ACCENT & 0xFFFFFF, 20);
        }
        // True only for a move drag, not a resize. It turns on the group highlight and the guide
        // lines below.
        boolean moving = dragging != null && !resizing;
        Draw.newPanelFrame();
        // Draw every piece and refresh its bounds; hidden pieces get a dark overlay.
        Piece hover = null;
        for (Piece p : pieces) {
            // Parked boxes have zero size, so snap and collectLinked skip them and the frames sit
            // off screen.
            if (hubOnly) { p.bounds = new int[]{-100, -100, 0, 0}; continue; }
            p.bounds = p.draw(l, m);
            // A null from draw becomes a zero box so later indexing never fails. Zero size also
            // keeps the piece out of linking and snapping.
            if (p.bounds == null) p.bounds = new int[]{0, 0, 0, 0};
            // Drawn after the piece itself, so the overlay dims it.
            if (!p.shown()) a(p.bounds[0], p.bounds[1], p.bounds[0] + p.bounds[2], p.bounds[1] + p.bounds[3],
                    0x50101014);
        }
        // Topmost piece under the pointer (its box, handle, name row, eye or gear), only while nothing is dragged.
        for (int i = pieces.size() - 1; i >= 0 && dragging == null; i--) {
            Piece p = pieces.get(i);
            // The box test reaches 2 px left and above and HANDLE + 2 right and below, so the
            // handle, which straddles the corner by HANDLE / 2, counts as the piece.
            if (Draw.inside(mouseX, mouseY, p.bounds[0] - 2, p.bounds[1] - 2, p.bounds[2] + HANDLE + 2,
                    p.bounds[3] + HANDLE + 2)
                    || overGear(p, mouseX, mouseY) || overEye(p, mouseX, mouseY)
                    || Draw.inside(mouseX, mouseY, p.bounds[0], p.bounds[1] - 11 < 0
                    ? p.bounds[1] + p.bounds[3] : p.bounds[1] - 12, gearX(p) + 12 - p.bounds[0], 14)) {
                hover = p;
                break;
            }
        }
        // Frames are drawn after all pieces, so they sit on top. A piece is highlighted when
        // dragged, hovered or, during a move, part of the linked group.
        for (Piece p : pieces) frame(p, p == dragging || p == hover || moving && linked.contains(p));
        // The guide line the drag snapped to.
        if (moving && guideX >= 0) a(guideX, guideSpanX[0], guideX + 1, guideSpanX[1], Draw.ACCENT);
        if (moving && guideY >= 0) a(guideSpanY[0], guideY, guideSpanY[1], guideY + 1, Draw.ACCENT);
        // Logo, settings button and presets only while nothing is being dragged.
        if (dragging == null) {
        String label = I18n.t("layout.settings");
        // The button is at least 90 wide, else the text width plus 32. sy centres its 22 px height
        // on m / 2.
        int sw = Math.max(90, CleanFont.get().a(label) + 32), sh = 22;
        int sx = (l - sw) / 2, sy = m / 2 - sh / 2;
        // The wordmark above the settings button, doubled on taller screens.
        int cell = m >= 260 ? 2 : 1;
        int logoW = Logo.WORD_WIDTH * cell, logoH = 15 * cell;
        // The wordmark's bottom sits 10 px above the settings button.
        int logoY = sy - logoH - 10;
        int back = Accent.current().backdrop();
        Draw.roundedRect((l - logoW) / 2 - 8, logoY - 6, (l + logoW) / 2 + 8, logoY + logoH + 5, 6,
                (hubOnly ? 0xFF000000 : 0xE6000000) | back);
        Logo.drawWordmark((l - logoW) / 2, logoY, cell);
        boolean over = Draw.inside(mouseX, mouseY, sx, sy, sw, sh);
        Draw.roundedRect(sx, sy, sx + sw, sy + sh, 5, hubOnly ? 0xFF1E1E25 : 0xB0262630);
        if (over) Draw.roundedRect(sx, sy, sx + sw, sy + sh, 5, 0x50000000 | Draw.ACCENT & 0xFFFFFF);
        Draw.roundedRect(sx + 6, sy + sh - 2, sx + sw - 6, sy + sh, 1,
                over ? Draw.ACCENT : 0xA0000000 | (Draw.ACCENT & 0xFFFFFF));
        CleanFont.get().a(label, (float) (sx + (sw - CleanFont.get().a(label)) / 2), (float) (sy + 7), 0xFFFFFFFF);
        // Recorded here for the press handler. It is zeroed while dragging so a press cannot hit a
        // button that is not drawn.
        settingsButton = new int[]{sx, sy, sw, sh};
        // The preset row under the settings button.
        String[] presets = LookoutConfig.PANEL_PRESETS;
        // total starts at -gap, so n buttons add only n - 1 gaps. Three buttons 40 wide give -4 +
        // 3 × 44 = 128, which is 120 + 8.
        int gap = 4, total = -gap;
        int[] pw = new int[presets.length];
        // Each button is its text width plus 14, which is 7 px each side, matching the text drawn
        // at px + 7.
        for (int i = 0; i < presets.length; i++) { pw[i] = CleanFont.get().a(I18n.t("panels.preset." + presets[i])) + 14; total += pw[i] + gap; }
        int px = (l - total) / 2, py = sy + sh + 6;
        String presetsTitle = I18n.t("panels.presets");
        CleanFont.get().a(presetsTitle, (l - CleanFont.get().a(presetsTitle)) / 2f, py, 0xFFB0B4BA);
        // Moves below the 11-px title row before the buttons start.
        py += 11;
        for (int i = 0; i < presets.length; i++) {
            boolean on = Draw.inside(mouseX, mouseY, px, py, pw[i], 14);
            Draw.roundedRect(px, py, px + pw[i], py + 14, 7,
                    on ? (0xC0000000 | (Draw.ACCENT & 0xFFFFFF)) : 0xB0262630);
            String name = I18n.t("panels.preset." + presets[i]);
            CleanFont.get().a(name, px + 7, py + 3, on ? Draw.ACCENT_INK : 0xFFFFFFFF);
            // Index i matches PANEL_PRESETS[i], which the press handler relies on to apply the
            // right preset.
            presetButtons[i] = new int[]{px, py, pw[i], 14};
            px += pw[i] + gap;
        }
        } else {
            settingsButton = new int[]{0, 0, 0, 0};
            for (int i = 0; i < presetButtons.length; i++) presetButtons[i] = new int[]{0, 0, 0, 0};
        }
        // The hint bar at the bottom with the Done button beside it.
        String hint = I18n.t("layout.edit_hint");
        String done = I18n.t("layout.done");
        int dw = CleanFont.get().a(done) + 16;
        // At least 60 px of room is passed with the hint to c, leaving space for the Done button
        // and margins.
        int room = Math.max(60, l - dw - 30);
        List<String> lines = CleanFont.get().c(hint, room);
        // Each line takes 10 px plus 8 of padding, with a minimum of 18. One line gives 18; three
        // give 38.
        int barH = Math.max(18, lines.size() * 10 + 8);
        int y = m - barH - 6;
        int hw = 0;
        for (String text : lines) hw = Math.max(hw, CleanFont.get().a(text));
        // The total is the hint box (hw + 16), a 6-px gap and the button, centred as one unit. bx
        // = x + hw + 22 is the end of the hint box plus 6.
        int total = hw + 16 + dw + 6;
        int x = (l - total) / 2;
        Draw.roundedRect(x, y, x + hw + 16, y + barH, 4, Draw.SURFACE);
        for (int i = 0; i < lines.size(); i++)
            CleanFont.get().a(lines.get(i), x + 8, y + 5 + i * 10, Draw.TEXT, false);
        int bx = x + hw + 22;
        // The 16-px button is centred vertically in the bar by (barH - 16) / 2.
        Draw.roundedRect(bx, y + (barH - 16) / 2, bx + dw, y + (barH - 16) / 2 + 16, 3, Draw.ACCENT);
        CleanFont.get().a(done, bx + 8, y + (barH - 16) / 2 + 4, Draw.ACCENT_INK, false);
        doneButton = new int[]{bx, y + (barH - 16) / 2, dw, 16};
    }

    /**
     * These boxes (x, y, w, h) are written by drawing and read by the press handler. All stay zero
     * until the first draw.
     */
    private int[] doneButton = {0, 0, 0, 0};

    private int[] settingsButton = {0, 0, 0, 0};
    /**
     * One box per preset, sized once from PANEL_PRESETS.
     */
    private final int[][] presetButtons = new int[LookoutConfig.PANEL_PRESETS.length][4];

    /**
     * Draws a round soft patch: a centre vertex at alpha centerAlpha / 255 and a ring of rim
     * vertices at radius r with alpha 0. The colour fades from the centre outward.
     */
    private static void softBlob(float cx, float cy, float r, int rgb, int centerAlpha) {
        // Splits the packed RGB into 0-1 floats. 0x0C0C12 gives 12/255, 12/255 and 18/255.
        float cr = ((rgb >> 16) & 0xFF) / 255f, cg = ((rgb >> 8) & 0xFF) / 255f, cb = (rgb & 0xFF) / 255f;
        float ca = centerAlpha / 255f;
        bfl.x();
        bfl.l();
        bfl.a(770, 771, 1, 0);
        bfl.j(7425);
        bfx tess = bfx.a();
        bfd wr = tess.c();
        wr.a(6, bms.f);
        wr.b(cx, cy, 0).a(cr, cg, cb, ca).d();
        // Running i from 0 to 24 inclusive gives 25 rim points. The last, at 2π, lands on the
        // first and closes the ring.
        for (int i = 0; i <= 24; i++) {
            double ang = i / 24.0 * Math.PI * 2.0;
            wr.b(cx + Math.cos(ang) * r, cy + Math.sin(ang) * r, 0).a(cr, cg, cb, 0f).d();
        }
        tess.b();
        bfl.j(7424);
        bfl.w();
        bfl.c(1, 1, 1, 1);
    }

    /** The frame, a handle at the bottom-right corner and, when active, the name row above it (below when there
     *  is no room); the hidden say so. */
    private void frame(Piece p, boolean active) {
        int[] r = p.bounds;
        int col = active ? Draw.ACCENT : 0x80FFFFFF;
        // Top, bottom, left and right lines sit one pixel outside the bounds, so the border never
        // covers the piece.
        a(r[0] - 1, r[1] - 1, r[0] + r[2] + 1, r[1], col);
        a(r[0] - 1, r[1] + r[3], r[0] + r[2] + 1, r[1] + r[3] + 1, col);
        a(r[0] - 1, r[1], r[0], r[1] + r[3], col);
        a(r[0] + r[2], r[1], r[0] + r[2] + 1, r[1] + r[3], col);
        // The handle is centred on the bottom-right corner, 3 px each way for HANDLE 6.
        int hx = r[0] + r[2] - HANDLE / 2, hy = r[1] + r[3] - HANDLE / 2;
        a(hx, hy, hx + HANDLE, hy + HANDLE, active ? Draw.ACCENT : Draw.TEXT_MUTED);
        if (active) {
            String name = I18n.t(p.key) + (p.shown() ? "" : " \u00A77(" + I18n.t("layout.hidden") + ")");
            // The name row sits 11 px above the piece unless that would go above 0, then 3 px
            // below it. overGear, overEye and the hover test repeat this formula and must stay in
            // step with it.
            int ny = r[1] - 11 < 0 ? r[1] + r[3] + 3 : r[1] - 11;
            int nx = nameX(p);
            int nw = CleanFont.get().a(name) + 6;
            Draw.roundedRect(nx, ny, nx + nw, ny + 10, 2, Draw.SURFACE_SOLID);
            CleanFont.get().a(name, nx + 3, ny + 1, Draw.TEXT, false);
            if (canToggle(p)) {
                // Filled dot when shown, hollow when hidden.
                String eye = p.shown() ? "\u00A7a\u25CF" : "\u00A78\u25CB";
                CleanFont.get().a(eye, nx + nw + 3, ny + 1, 0xFFFFFFFF, false);
            }
            int gx = gearX(p);
            Draw.roundedRect(gx - 1, ny, gx + 10, ny + 10, 2, Draw.SURFACE_SOLID);
            Draw.item(new zx(zy.ce), gx + 0.5f, ny + 1, 0.5f);
        }
    }

    /** Where the gear sits: right after the name and the eye. */
    private int gearX(Piece p) {
        String name = I18n.t(p.key) + (p.shown() ? "" : " \u00A77(" + I18n.t("layout.hidden") + ")");
        // The name box is the text plus 6. The eye adds 13 when present, otherwise 3 px of space,
        // then the gear follows. The layout must match frame, where the eye is drawn at nw + 3.
        return nameX(p) + CleanFont.get().a(name) + 6 + (canToggle(p) ? 13 : 3);
    }

    /** Left edge of the name row, clamped so the whole row stays on screen. */
    private int nameX(Piece p) {
        String name = I18n.t(p.key) + (p.shown() ? "" : " \u00A77(" + I18n.t("layout.hidden") + ")");
        int rowW = CleanFont.get().a(name) + 6 + (canToggle(p) ? 13 : 3) + 12;
        // Keeps the whole row, including the gear's 12 px, on screen. With l 320, rowW 100 and
        // bounds[0] 250, nx = min(250, 218) = 218, and never less than 2.
        return Math.max(2, Math.min(p.bounds[0], l - rowW - 2));
    }

    private boolean overGear(Piece p, int mouseX, int mouseY) {
        int ny = p.bounds[1] - 11 < 0 ? p.bounds[1] + p.bounds[3] + 3 : p.bounds[1] - 11;
        // A 12-by-12 box starting 1 px before the drawn gear box, which runs from gx - 1 to gx +
        // 10.
        return Draw.inside(mouseX, mouseY, gearX(p) - 1, ny - 1, 12, 12);
    }

    /** The settings page each piece lives on, and the entry key to jump to there (null for the page top). */
    private static String[] settingsOf(String key) {
        // Returns the page name and an optional entry key. Every key the constructor creates has a
        // case here, so GENERAL only catches other keys.
        switch (key) {
            case "layout.piece.tab": return new String[]{"TAB", null};
            case "layout.piece.session": return new String[]{"SESSION", "general.session"};
            case "layout.piece.toasts": return new String[]{"NOTIFY", null};
            case "layout.piece.timers": return new String[]{"TIMERS", "timers.on"};
            case "layout.piece.ping": return new String[]{"SESSION", "session.ping_panel"};
            case "layout.piece.party": return new String[]{"ALERTS", "party.panel_toggle"};
            case "layout.piece.team": return new String[]{"ALERTS", "team.toggle"};
            case "layout.piece.upgrades": return new String[]{"ALERTS", "upgrades.toggle"};
            case "layout.piece.height": return new String[]{"ALERTS", "height.toggle"};
            case "layout.piece.base": return new String[]{"ALERTS", "base.toggle"};
            case "layout.piece.ender": return new String[]{"ALERTS", "chest.ender_toggle"};
            case "layout.piece.team_chest": return new String[]{"ALERTS", "chest.team_toggle"};
            case "layout.piece.pinned": return new String[]{"PINNED", null};
            default: return new String[]{"GENERAL", null};
        }
    }

    /** Pieces with a show switch: everything but the tab, the toasts and the pinned card. */
    private boolean canToggle(Piece p) {
        // Must match the pieces that override shown and toggle. The tab, toasts and pinned card
        // keep the defaults.
        return !"layout.piece.tab".equals(p.key) && !"layout.piece.toasts".equals(p.key)
                && !"layout.piece.pinned".equals(p.key);
    }

    /** Whether the pointer is over the eye just right of the name. */
    private boolean overEye(Piece p, int mouseX, int mouseY) {
        if (!canToggle(p)) return false;
        String name = I18n.t(p.key) + (p.shown() ? "" : " \u00A77(" + I18n.t("layout.hidden") + ")");
        int ny = p.bounds[1] - 11 < 0 ? p.bounds[1] + p.bounds[3] + 3 : p.bounds[1] - 11;
        // The eye glyph is drawn at nameX + text + 9. The hit box starts 2 px earlier and is 10
        // wide.
        int ex = nameX(p) + CleanFont.get().a(name) + 6 + 1;
        return Draw.inside(mouseX, mouseY, ex, ny - 1, 10, 12);
    }

    /**
     * Checks run in a fixed order: right-button unpin, settings, presets, Done, then pieces. For
     * each piece the gear is checked before the eye, the eye before the handle, and the handle
     * before the body, so the first match wins.
     */
    @Override
    protected void a(int mouseX, int mouseY, int button) throws IOException {
        // Right-click on a pinned card unpins it.
        if (button == 1) {
            // A right press never starts a drag, whether or not a pinned card is under the
            // pointer.
            String pinned = game.pinnedCard().nameAt(mouseX, mouseY);
            if (pinned != null) game.unpin(pinned);
            return;
        }
        if (button != 0) return;
        if (Draw.inside(mouseX, mouseY, settingsButton[0], settingsButton[1],
                settingsButton[2], settingsButton[3])) {
            j.a(new SettingsScreen(game).backTo(this));
            return;
        }
        // Preset buttons.
        for (int i = 0; i < presetButtons.length; i++) {
            int[] r = presetButtons[i];
            if (Draw.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                // A preset is saved right away, not only when m() runs.
                game.config().applyPanelPreset(LookoutConfig.PANEL_PRESETS[i]);
                game.saveConfig();
                game.tabChanged();
                return;
            }
        }
        if (Draw.inside(mouseX, mouseY, doneButton[0], doneButton[1], doneButton[2], doneButton[3])) {
            j.a(parent);
            return;
        }
        // Last piece first, matching what is drawn on top.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            Piece p = pieces.get(i);
            if (overGear(p, mouseX, mouseY)) {
                // Open the settings at this piece's entry.
                String[] where = settingsOf(p.key);
                j.a(new SettingsScreen(game).backTo(this).jumpLater(where[0], where[1]));
                return;
            }
            if (overEye(p, mouseX, mouseY)) {
                p.toggle();
                return;
            }
            int[] r = p.bounds;
            // The handle hit box spans 6 px on every side of the corner, wider than the drawn
            // 6-by-6 square. It is tested before the body, so the inner part of the corner starts
            // a resize rather than a move.
            if (Draw.inside(mouseX, mouseY, r[0] + r[2] - HANDLE, r[1] + r[3] - HANDLE,
                    HANDLE * 2, HANDLE * 2)) {
                dragging = p;
                resizing = true;
                grabScale = p.scale();
                // At least 1 so the scale division below never divides by zero for a piece that
                // drew nothing.
                grabW = Math.max(1, r[2]);
                // While resizing, grabX holds the left edge, not a pointer offset.
                grabX = r[0];
                return;
            }
            if (Draw.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                dragging = p;
                resizing = false;
                // The pointer's offset inside the box keeps the piece from jumping to its top-left
                // under the cursor.
                grabX = mouseX - r[0];
                grabY = mouseY - r[1];
                // Touching pieces are collected now and follow the drag, unless the modifier key is held.
                linked.clear();
                if (!q()) collectLinked(p);
                return;
            }
        }
    }

    @Override
    protected void a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (dragging == null) return;
        if (resizing) {
            // The scale follows the new width measured from the left edge. The tab is centred, so its width is
            // twice the distance from the middle of the screen.
            int wanted = "layout.piece.tab".equals(dragging.key)
                    ? 2 * (mouseX - l / 2) : mouseX - grabX;
            // The new scale is proportional to width. Scale 100 grabbed at width 80, with wanted
            // 120, gives round(100 × 120 / 80) = 150. The tab uses wanted = 2 × (mouseX - l / 2).
            // A negative wanted is left to resize's clamp.
            dragging.resize(Math.round((float) (grabScale * wanted) / grabW));
        } else {
            // The candidate top-left is the pointer minus the grab offset.
            int x = mouseX - grabX, y = mouseY - grabY;
            // The modifier key turns snapping off; otherwise the edges jump to whatever line is near.
            if (r()) {
                guideY = -1;
                guideX = -1;
            } else {
                // Each axis snaps separately. x uses the width and l; y uses the height and m.
                int[] sx = snap(x, dragging.bounds[2], l, true);
                int[] sy = snap(y, dragging.bounds[3], m, false);
                x = sx[0]; guideX = sx[1];
                y = sy[0]; guideY = sy[1];
            }
            // The others move by the same amount, so the group stays a group while it is dragged.
            int dx = x - dragging.bounds[0], dy = y - dragging.bounds[1];
            // moveTo may clamp the stored position. The bounds below take the requested x and y
            // until the next draw reports the real box.
            dragging.moveTo(x, y, l, m);
            // Its bounds follow too, so the next event before a draw measures from here, as the
            // linked ones do.
            dragging.bounds = new int[]{x, y, dragging.bounds[2], dragging.bounds[3]};
            for (Piece o : linked) {
                // The dragged piece is in linked as its first entry, so it is skipped to avoid
                // moving it twice.
                if (o == dragging || o.bounds == null) continue;
                o.moveTo(o.bounds[0] + dx, o.bounds[1] + dy, l, m);
                o.bounds = new int[]{o.bounds[0] + dx, o.bounds[1] + dy, o.bounds[2], o.bounds[3]};
            }
        }
        // Called after each drag event, for both resizing and moving.
        game.tabChanged();
    }

    /**
     * The group collected at a move grab. It is cleared by b and at each new move grab, and is
     * left out of the snap lines.
     */
    private final List<Piece> linked = new ArrayList<>();
    private static final int GRID = 10;

    /** Whether two boxes overlap on one axis and meet within two pixels on the other. */
    private static boolean touching(int[] a, int[] b) {
        // Overlap is strict, so boxes that share only a corner do not count. a = {0, 0, 50, 20}
        // and b = {51, 5, 30, 10} overlap in rows and a's right edge is 1 px from b's left, so
        // they touch.
        boolean overRows = a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
        boolean overCols = a[0] < b[0] + b[2] && b[0] < a[0] + a[2];
        return (overRows && (Math.abs(a[0] + a[2] - b[0]) <= 2 || Math.abs(b[0] + b[2] - a[0]) <= 2))
                || (overCols && (Math.abs(a[1] + a[3] - b[1]) <= 2 || Math.abs(b[1] + b[3] - a[1]) <= 2));
    }

    /**
     * Breadth-first flood: A touching B touching C pulls all three into the group. The start is
     * added even when hidden or empty, but any other piece must be shown and non-empty.
     */
    private void collectLinked(Piece start) {
        ArrayDeque<Piece> todo = new ArrayDeque<>();
        todo.add(start);
        linked.add(start);
        while (!todo.isEmpty()) {
            Piece cur = todo.poll();
            for (Piece o : pieces) {
                if (linked.contains(o) || o.bounds == null || o.bounds[2] <= 0 || o.bounds[3] <= 0
                        || !o.shown() || cur.bounds == null) continue;
                if (touching(cur.bounds, o.bounds)) {
                    linked.add(o);
                    todo.add(o);
                }
            }
        }
    }

    /**
     * Ends any drag: drops the dragged piece, the group and both guides. Nothing is saved here.
     */
    @Override
    protected void b(int mouseX, int mouseY, int state) {
        dragging = null;
        linked.clear();
        guideX = guideY = -1;
    }

    /**
     * -1 means no guide, and drawing checks for >= 0. The spans hold the start and end of each
     * guide along the other axis.
     */
    private int guideX = -1, guideY = -1;
    private final int[] guideSpanX = {0, 0}, guideSpanY = {0, 0};

    /** Pulls the dragged piece's edges and centre, within six pixels, onto the nearest edge or centre of the
     *  other pieces or the screen. Returns where the piece ends up and the line it aligned to (-1 for none). */
    private int[] snap(int pos, int size, int screen, boolean xAxis) {
        // Each candidate is {coordinate, span start, span end}.
        List<int[]> lines = new ArrayList<>();
        // Screen edges and centre run the whole height or width.
        int other = xAxis ? m : l;
        lines.add(new int[]{0, 0, other});
        lines.add(new int[]{screen, 0, other});
        lines.add(new int[]{screen / 2, 0, other});
        // Lines of the other pieces span only that piece.
        for (Piece o : pieces) {
            // The dragged piece and its group are left out so the group never snaps to itself.
            if (o == dragging || linked.contains(o) || o.bounds == null || o.bounds[2] <= 0 || o.bounds[3] <= 0) continue;
            int coord = xAxis ? o.bounds[0] : o.bounds[1];
            int len = xAxis ? o.bounds[2] : o.bounds[3];
            int from = xAxis ? o.bounds[1] : o.bounds[0];
            int to = from + (xAxis ? o.bounds[3] : o.bounds[2]);
            lines.add(new int[]{coord, from, to});
            lines.add(new int[]{coord + len, from, to});
            lines.add(new int[]{coord + len / 2, from, to});
        }
        int best = Integer.MAX_VALUE, line = -1;
        int[] span = null;
        // Tests the leading edge, the trailing edge and the centre of the piece against every
        // line.
        int[] offsets = {0, size, size / 2};
        for (int[] candidate : lines) {
            for (int off : offsets) {
                int d = candidate[0] - (pos + off);
                // Only moves of 6 px or less count, and the strictly smaller test keeps the first
                // match on ties. pos 97 against a line at 100 gives d = 3, so the piece lands at
                // 100.
                if (Math.abs(d) <= 6 && Math.abs(d) < Math.abs(best)) {
                    best = d;
                    line = candidate[0];
                    span = candidate;
                }
            }
        }
        // With no line within reach, the position is kept and -1 tells the caller to hide the
        // guide.
        if (line < 0) return new int[]{pos, -1};
        // The guide covers both the aligned line's span and the dragged piece.
        int mine0 = xAxis ? dragging.bounds[1] : dragging.bounds[0];
        int mine1 = mine0 + (xAxis ? dragging.bounds[3] : dragging.bounds[2]);
        int[] target = xAxis ? guideSpanX : guideSpanY;
        // The guide spans the matched line's extent and the piece's own, plus 2 px at each end.
        target[0] = Math.min(span[1], mine0) - 2;
        target[1] = Math.max(span[2], mine1) + 2;
        return new int[]{pos + best, line};
    }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        // Escape goes back.
        if (keyCode == 1) j.a(parent);
    }

    @Override
    public boolean d() {
        return false;
    }

    /**
     * Moves, resizes and toggles only change the in-memory config, so this call persists them.
     */
    @Override
    public void m() {
        game.saveConfig();
    }
}
