package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;

import unnamed.avr;
import unnamed.axu;

/**
 * Drag-to-place editor for the tab overlay and the session HUD: move either one, or
 * resize it by its bottom-right handle. Does not pause the game.
 */
final class PlacementScreen extends axu {
    private final LookoutGame game;
    private final axu parent;

    private enum Drag { NONE, TAB_MOVE, TAB_RESIZE, HUD_MOVE, HUD_RESIZE }
    // Size of the painted resize handle; its grab area is twice as large.
    private static final int HANDLE = 6;
    private Drag drag = Drag.NONE;
    private int grabX, grabY, grabScale, grabWidth;

    /** Bounds of the preview tab drawn in the last frame. */
    private int[] tab = {0, 0, 0, 0};

    PlacementScreen(LookoutGame game, axu parent) {
        this.game = game;
        this.parent = parent;
    }

    private LookoutConfig config() { return game.config(); }

    private int[] hud() {
        SessionHud h = game.sessionHud();
        return new int[]{config().hudX, config().hudY, h.width(), h.height()};
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        a(0, 0, l, m, 0x40000000);
        tab = game.previewTab(new avr(j));
        game.sessionHud().drawAt(config().hudX, config().hudY);

        int[] hud = hud();
        // While dragging, the frame stays on the dragged surface even when the cursor leaves it.
        boolean onTab = drag == Drag.TAB_MOVE || drag == Drag.TAB_RESIZE
                || (drag == Drag.NONE && (over(mouseX, mouseY, tab) || overHandle(mouseX, mouseY, tab)));
        boolean onHud = drag == Drag.HUD_MOVE || drag == Drag.HUD_RESIZE
                // A HUD already underneath the tab's handle waits for the tab, so only one
                // surface is highlighted at a time.
                || (drag == Drag.NONE && !onTab && (over(mouseX, mouseY, hud) || overHandle(mouseX, mouseY, hud)));
        frame(tab, onTab);
        frame(hud, onHud);

        String hint = I18n.t("ui.place_hint");
        int w = CleanFont.get().a(hint) + 16, y = m - 26;
        Draw.roundedRect((l - w) / 2, y, (l + w) / 2, y + 16, 4, Draw.SURFACE);
        CleanFont.get().a(hint, (l - w) / 2 + 8, y + 4, Draw.TEXT, false);
    }

    private static void frame(int[] box, boolean active) {
        if (active) {
            a(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1], Draw.ACCENT);
            a(box[0] - 1, box[1] + box[3], box[0] + box[2] + 1, box[1] + box[3] + 1, Draw.ACCENT);
            a(box[0] - 1, box[1], box[0], box[1] + box[3], Draw.ACCENT);
            a(box[0] + box[2], box[1], box[0] + box[2] + 1, box[1] + box[3], Draw.ACCENT);
        }
        // Painted centred on the corner that overHandle() grabs.
        int hx = box[0] + box[2] - 3, hy = box[1] + box[3] - 3;
        a(hx, hy, hx + HANDLE, hy + HANDLE, active ? Draw.ACCENT : Draw.TEXT_MUTED);
    }

    private static boolean over(int mouseX, int mouseY, int[] box) {
        return Draw.inside(mouseX, mouseY, box[0], box[1], box[2], box[3]);
    }

    /** Its own larger target around the corner, so the handle is easy to hit. */
    private static boolean overHandle(int mouseX, int mouseY, int[] box) {
        // A box at (10,10) sized 100x50 is grabbed from (104,54) over a 12 px square.
        return Draw.inside(mouseX, mouseY, box[0] + box[2] - HANDLE, box[1] + box[3] - HANDLE, HANDLE * 2, HANDLE * 2);
    }

    @Override
    protected void a(int mouseX, int mouseY, int button) throws IOException {
        if (button != 0) return;
        int[] hud = hud();
        // The HUD's handle is tested first, except where the tab is under the pointer: the tab
        // is the one framed there, as draw shows it.
        if (overHandle(mouseX, mouseY, hud) && !over(mouseX, mouseY, tab) && !overHandle(mouseX, mouseY, tab)) {
            drag = Drag.HUD_RESIZE;
        } else if (overHandle(mouseX, mouseY, tab)) {
            drag = Drag.TAB_RESIZE;
            grabScale = config().tabScale;
            // Kept at least 1 because the resize divides by it.
            grabWidth = Math.max(1, tab[2]);
        } else if (over(mouseX, mouseY, tab)) {
            drag = Drag.TAB_MOVE;
            // Only a vertical offset is kept, since the tab moves up and down only.
            grabY = mouseY - config().tabY;
        } else if (over(mouseX, mouseY, hud)) {
            drag = Drag.HUD_MOVE;
            grabX = mouseX - config().hudX;
            grabY = mouseY - config().hudY;
        }
    }

    @Override
    protected void a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        LookoutConfig cfg = config();
        SessionHud hud = game.sessionHud();
        switch (drag) {
            case TAB_MOVE:
                cfg.tabY = LookoutConfig.TAB_Y.clamp(Math.min(mouseY - grabY, m - tab[3]));
                break;
            case TAB_RESIZE: {
                // The tab is centred, so the wanted width is twice the cursor's distance from
                // the centre; the scale grows in proportion to it.
                int wanted = 2 * (mouseX - l / 2);
                // A grab at scale 100 and width 200, with the cursor 150 px right of centre, asks
                // for 300 px, giving scale 150.
                cfg.tabScale = LookoutConfig.TAB_SCALE.clamp(Math.round(grabScale * wanted / (float) grabWidth));
                break;
            }
            case HUD_MOVE:
                cfg.hudX = Math.max(0, Math.min(l - hud.width(), mouseX - grabX));
                cfg.hudY = Math.max(0, Math.min(m - hud.height(), mouseY - grabY));
                break;
            case HUD_RESIZE:
                // The HUD scale is the cursor's distance from the HUD's left edge as a percent of
                // its base width, e.g. 180 over 120 gives 150.
                cfg.hudScale = LookoutConfig.HUD_SCALE.clamp((mouseX - cfg.hudX) * 100 / Math.max(1, hud.baseWidth()));
                // Re-clamped because a larger HUD can now reach past the screen edge.
                cfg.hudX = Math.max(0, Math.min(l - hud.width(), cfg.hudX));
                cfg.hudY = Math.max(0, Math.min(m - hud.height(), cfg.hudY));
                break;
            default:
                break;
        }
        // Runs on every drag event, including when nothing is being dragged.
        game.tabChanged();
    }

    @Override
    protected void b(int mouseX, int mouseY, int state) { drag = Drag.NONE; }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        if (keyCode == org.lwjgl.input.Keyboard.KEY_ESCAPE) j.a(parent);
    }

    @Override
    public boolean d() { return false; }

    @Override
    public void m() { game.saveConfig(); }
}
