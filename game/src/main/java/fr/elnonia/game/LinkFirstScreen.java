/*
 * Blocks the game behind an account-link check. When opened, it asks the game whether the account
 * is linked: a positive or null answer moves on to the next screen, and a negative one shows a
 * panel with buttons to open the link page, check again or close. While the answer stays negative,
 * the tick method asks again on its own. Each draw rebuilds the clickable areas that the click
 * handler tests, and it measures the panel height that centres the next frame.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.axu;

/** Shown to players who have not linked their account yet. Once the link is
 * confirmed, it continues to the next screen on its own. */
final class LinkFirstScreen extends axu {
    private static final int W = 280;

    private final LookoutGame game;
    private final axu next;
    /**
     * Null means no answer yet and shows the checking text. False means the player was found not
     * linked.
     */
    private Boolean linked;       // null: still asking
    /**
     * True while a request is pending. Both triggers check it, so polls never overlap.
     */
    private boolean asking;
    /**
     * Height measured during the previous draw. The next draw uses it to centre the panel
     * vertically.
     */
    private int panelHeight = 120;
    /**
     * Parallel to actions: the bounds at index i (x, y, w, h) fire the action at index i.
     */
    private final List<int[]> areas = new ArrayList<int[]>();
    private final List<Runnable> actions = new ArrayList<Runnable>();
    private int ticks;

    LinkFirstScreen(LookoutGame game, axu next) {
        this.game = game;
        this.next = next;
    }

    @Override
    public void b() {
        // Starts a check only when nothing has answered and nothing is pending, so repeated calls
        // do not stack requests.
        if (linked == null && !asking) {
            ask();
        }
    }

    private void ask() {
        // Resetting to null puts the panel back to the checking text until the new answer arrives.
        linked = null;
        poll();
    }

    private void poll() {
        asking = true;
        game.checkLinked(answer -> {
            asking = false;
            // A late reply is dropped unless this screen is still the one held in j.m, so it
            // cannot switch away from a screen the player has left.
            if (j.m != this) {
                return;
            }
            // A null answer counts as linked, so an undecided check lets the player through rather
            // than blocking.
            if (answer == null || answer) {
                j.a(next);
            } else {
                linked = false;
            }
        });
    }

    @Override
    public void e() {
        // Ask again every two seconds while not linked, so linking moves on
        // by itself.
        if (++ticks % 40 == 0 && Boolean.FALSE.equals(linked) && !asking) {
            poll();
        }
    }

    // The game keeps running behind this screen.
    @Override
    public boolean d() {
        return false;
    }

    private void area(int x, int y, int w, int h, Runnable action) {
        areas.add(new int[] { x, y, w, h });
        actions.add(action);
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        a(0, 0, l, m, 0x88000000);
        areas.clear();
        actions.clear();

        // Keeps an 8-pixel margin on narrow screens. For example, l = 200 gives w = 184 and px =
        // 8.
        int w = Math.min(W, l - 16);
        int px = (l - w) / 2;
        // Uses the previous frame's height, so the first frame may sit slightly off centre.
        int py = Math.max(6, (m - panelHeight) / 2);
        Draw.roundedRect(px, py, px + w, py + panelHeight, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, py, px + w, py + 3, 2, Draw.ACCENT);

        int x0 = px + 12;
        int y = py + 12;

        if (linked == null) {
            String text = I18n.t("link.checking");
            CleanFont.get().a(text, px + (w - CleanFont.get().a(text)) / 2, y + 8, Draw.TEXT_MUTED, false);
            // Shrinks the panel so the next frame centres the one-line checking text.
            panelHeight = 40;
            super.a(mouseX, mouseY, partialTicks);
            return;
        }

        for (String line : CleanFont.get().c(I18n.t("link.first_title"), w - 24)) {
            CleanFont.get().a(line, (float) x0, (float) y, 0xFFFFFFFF);
            y += 11;
        }
        y += 5;
        for (String line : CleanFont.get().c("\u00A77" + I18n.t("report.not_linked", game.selfName()), w - 24)) {
            CleanFont.get().a(line, x0, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 4;
        // Shows 0 to 3 dots, which step every 400 ms and cycle every 1.6 s.
        String dots = "...".substring(0, (int) (System.currentTimeMillis() / 400L % 4));
        for (String line : CleanFont.get().c(Accent.chat() + I18n.t("link.waiting") + dots, w - 24)) {
            CleanFont.get().a(line, x0, y, 0xFFFFFFFF, false);
            y += 10;
        }
        y += 10;

        String[] labels = { I18n.t("link.open_short"), I18n.t("link.check_again"),
            I18n.t("report.cancel") };
        Runnable[] does = {
            new Runnable() {
                @Override
                public void run() {
                    Links.openLinkPage();
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    ask();
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    j.a((axu) null);
                }
            }
        };
        // Buttons are laid out right to left, so the accented open button sits rightmost. A button
        // that would cross x0 wraps to a new row 20 pixels lower.
        int bx = px + w - 12;
        for (int i = 0; i < labels.length; i++) {
            int bw = CleanFont.get().a(labels[i]) + 16;
            if (bx - bw < x0) {
                bx = px + w - 12;
                y += 20;
            }
            bx -= bw;
            boolean primary = i == 0;
            boolean hover = Draw.inside(mouseX, mouseY, bx, y, bw, 16);
            Draw.roundedRect(bx, y, bx + bw, y + 16, 3,
                primary ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
            CleanFont.get().a(labels[i], bx + 8, y + 4,
                primary ? Draw.ACCENT_INK : Draw.TEXT, false);
            area(bx, y, bw, 16, does[i]);
            bx -= 6;
        }

        y += 28;
        // Covers everything drawn plus 28 pixels below the last button row.
        panelHeight = y - py;
        super.a(mouseX, mouseY, partialTicks);
    }

    @Override
    protected void a(int mouseX, int mouseY, int button) throws IOException {
        if (button != 0) {
            return;
        }
        // Only areas from the last draw can match. The loop runs at most one action and then
        // stops.
        for (int i = 0; i < areas.size(); i++) {
            int[] bounds = areas.get(i);
            if (Draw.inside(mouseX, mouseY, bounds[0], bounds[1], bounds[2], bounds[3])) {
                actions.get(i).run();
                return;
            }
        }
    }
}
