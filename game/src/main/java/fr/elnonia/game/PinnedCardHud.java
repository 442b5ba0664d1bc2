package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.avn;
import unnamed.bfl;

/**
 * Floating stat cards for the pinned players. Each pin gets its own card, stacked on a
 * shared anchor. Bedwars stats are fetched for any pin, Ranked stats likewise.
 */
final class PinnedCardHud {
    static final int MAX = 4;

    private final LookoutConfig config;
    private final LookoutGame game;

    private final Map<String, PlayerResult> results = new HashMap<>();
    private final Map<String, Boolean> asked = new HashMap<>();

    PinnedCardHud(LookoutConfig config, LookoutGame game) {
        this.config = config;
        this.game = game;
    }

    private boolean ranked() { return game.playingMode() == GameMode.RANKED; }

    /** Requests a pin's stats once per name; later calls read the cached result. */
    private void load(String name) {
        // Lowercased so that differently cased spellings of one name share a single request and
        // cache entry. The read below uses the same key.
        String key = name.toLowerCase(Locale.ROOT);
        // Hidden names are never marked as asked, so they are requested on the first call after
        // hiding stops.
        if (asked.containsKey(key) || game.streamerHides(name)) return;
        // Marked before the lookup so redraws while it is pending send no second request. Until
        // the callback runs, the card reads as loading.
        asked.put(key, Boolean.TRUE);
        // Every result is stored, failures included, so an absent entry means still pending and a
        // stored failure means a finished lookup.
        game.lookupName(name, (n, uuid, r, exists) -> results.put(key, r));
        // Only starts the ranked fetch here. The value is read when the card is built.
        game.rbwOf(name);
    }

    /** This card's text — also sized to before it is drawn, in the live pass and the demo. */
    List<String> lines(String name, boolean demo) {
        List<String> out = new ArrayList<>();
        if (demo) {
            out.add("\u00a7f\u00a7l" + name);
            // The demo mirrors the pass: ranked, and every bedwars cell behind its toggle.
            if (ranked()) {
                out.add("\u00a77ELO \u00a7c620 \u00a77(\u00a7cRuby\u00a77)");
                out.add("\u00a77" + I18n.t("column.RBW_WLR") + " \u00a7a1.75  \u00a77MVPs \u00a7e11");
                out.add("\u00a77" + I18n.t("column.RBW_WS") + " \u00a7f4  \u00a77" + I18n.t("card.position") + " \u00a7f#167");
                return out;
            }
            if (config.pinStar) out.add("\u00a77" + I18n.t("column.STAR") + " \u00a76\u272B412");
            if (config.pinFkdr) out.add("\u00a77" + I18n.t("column.FKDR") + " \u00a7c6.30");
            if (config.pinWlr) out.add("\u00a77" + I18n.t("column.WLR") + " \u00a7e2.10");
            if (config.pinWs) out.add("\u00a77" + I18n.t("column.WS") + " \u00a7f7");
            return out;
        }
        load(name);
        out.add("\u00a7f\u00a7l" + name);
        if (game.streamerHides(name)) { out.add("\u00a77" + I18n.t("card.hidden")); return out; }
        if (ranked()) {
            RbwStats r = game.rbwOf(name);
            if (r == null) { out.add("\u00a78" + I18n.t("card.loading")); return out; }
            // With no losses the ratio is the win count, e.g. 7 wins and 0 losses gives 7.00,
            // while 7 wins and 2 losses gives 3.50.
            double wlr = r.losses == 0 ? r.wins : (double) r.wins / r.losses;
            out.add("\u00a77ELO " + r.cell() + " \u00a77(\u00a7" + RbwStats.colorOf(r.rank) + r.rank + "\u00a77)");
            out.add("\u00a77" + I18n.t("column.RBW_WLR") + " \u00a7" + StatColors.wlr(wlr) + String.format(Locale.ROOT, "%.2f", wlr) + "  \u00a77MVPs \u00a7e" + r.mvps);
            out.add("\u00a77" + I18n.t("column.RBW_WS") + " \u00a7f" + r.streak + (r.position == null ? "" : "  \u00a77" + I18n.t("card.position") + " \u00a7f#" + r.position));
        } else {
            PlayerResult res = results.get(name.toLowerCase(Locale.ROOT));
            BedwarsStats s = res != null && res.isOk() ? res.stats : null;
            // A missing entry still shows loading. A finished lookup without stats shows the
            // never-played message with the name.
            if (s == null) { out.add("\u00a78" + I18n.t(res == null ? "card.loading" : "cmd.sc_never", name)); return out; }
            if (config.pinStar) out.add("\u00a77" + I18n.t("column.STAR") + " \u00a76\u272B" + s.star);
            if (config.pinFkdr) out.add("\u00a77" + I18n.t("column.FKDR") + " \u00a7" + StatColors.fkdr(s.fkdr) + String.format(Locale.ROOT, "%.2f", s.fkdr));
            if (config.pinWlr) out.add("\u00a77" + I18n.t("column.WLR") + " \u00a7" + StatColors.wlr(s.wlr) + String.format(Locale.ROOT, "%.2f", s.wlr));
            if (config.pinWs) out.add("\u00a77" + I18n.t("column.WS") + " \u00a7f" + (s.winstreak == null ? "?" : s.winstreak));
            if (config.pinFinals) out.add("\u00a77" + I18n.t("column.FINALS") + " \u00a7f" + s.finalKills);
            if (config.pinBblr) out.add("\u00a77" + I18n.t("column.BBLR") + " \u00a7f" + String.format(Locale.ROOT, "%.2f", s.bblr));
            // Both modes on a card: the ranked rank underneath the bedwars stats.
            if (config.pinRanked) {
                RbwStats r = game.rbwOf(name);
                // The rank line appears only once ranked stats have arrived, so the card grows by
                // a line at that point.
                if (r != null) out.add("\u00a77ELO " + r.cell() + " \u00a77(\u00a7" + RbwStats.colorOf(r.rank) + r.rank + "\u00a77)");
            }
        }
        return out;
    }

    /**
     * The cards being drawn, in order. With nobody pinned, the demo shows the real player.
     * Capture uses a fixed name instead.
     */
    private List<String> names(boolean demo) {
        if (config.pins.isEmpty() && demo) {
            List<String> one = new ArrayList<>();
            String self = game.selfName();
            one.add(DevCapture.ENABLED || self == null || self.isEmpty()
                    ? "DemoPlayer" : self);
            return one;
        }
        // The config list itself is returned, and drawAll copies it before use.
        return config.pins;
    }

    void draw(int screenW, int screenH) {
        // With nothing pinned the live pass draws nothing and leaves the bounds of the previous
        // pass as they were.
        if (config.pins.isEmpty()) return;
        drawAll(screenW, screenH, false);
    }

    /** The placement preview: pins when there are any, otherwise one demo card. */
    int[] drawDemo(int screenW, int screenH) {
        // With pins present the preview draws the real cards, not the demo card.
        return drawAll(screenW, screenH, config.pins.isEmpty());
    }

    /** Screen box of each card drawn in the last pass, and whose card it is. */
    private final List<int[]> bounds = new ArrayList<>();
    private final List<String> boundNames = new ArrayList<>();

    private int[] drawAll(int screenW, int screenH, boolean demo) {
        List<List<String>> cards = new ArrayList<>();
        List<String> names = new ArrayList<>(names(demo));
        for (String n : names) cards.add(lines(n, demo));
        int w = 0, h = 0;
        // Every card is built first, so the stack takes the widest card's width and its total
        // height is known before placing.
        for (List<String> c : cards) { w = Math.max(w, width(c)); h += height(c) + GAP; }
        // A gap follows every card, then one is taken back. Cards of 30 and 40 give 30+4+40+4-4 =
        // 74, and no cards give 0.
        h = Math.max(0, h - GAP);
        // A negative pinX docks the stack 6 px from the right edge. Otherwise the x is pulled left
        // far enough to keep the stack on screen.
        int x = config.pinX < 0 ? screenW - w - 6 : Math.min(config.pinX, screenW - w);
        // A negative pinY centres the stack vertically.
        int y = config.pinY < 0 ? screenH / 2 - h / 2 : Math.min(config.pinY, screenH - h);
        // Applied last, so a stack larger than the screen starts at the top-left corner rather
        // than off it.
        x = Math.max(0, x); y = Math.max(0, y);
        bounds.clear();
        boundNames.clear();
        int cy = y;
        for (int i = 0; i < cards.size(); i++) {
            drawAt(x, cy, w, cards.get(i), names.get(i));
            // Boxes are in screen units, since height() is already scaled. GAP lies between cards
            // unscaled.
            bounds.add(new int[]{x, cy, w, height(cards.get(i))});
            boundNames.add(names.get(i));
            cy += height(cards.get(i)) + GAP;
        }
        return new int[]{x, y, w, h};
    }

    /** Which pinned player's card the cursor rests on, or null. */
    String nameAt(int x, int y) {
        for (int i = 0; i < bounds.size(); i++) {
            int[] b = bounds.get(i);
            // The pins check keeps the demo card, and names unpinned since the last pass, from
            // being returned.
            if (Draw.inside(x, y, b[0], b[1], b[2], b[3]) && config.pins.contains(boundNames.get(i))) {
                return boundNames.get(i);
            }
        }
        return null;
    }

    /** The whole stack as one box — what the placement drag grabs and draws. */
    int[] area() {
        // Null until a pass has drawn at least one card.
        if (bounds.isEmpty()) return null;
        int[] first = bounds.get(0), last = bounds.get(bounds.size() - 1);
        // Spans from the top of the first card to the bottom of the last, gaps included.
        return new int[]{first[0], first[1], first[2], last[1] + last[3] - first[1]};
    }

    /** The demo card of the first name shown. */
    List<String> lines(boolean demo) { return lines(names(true).get(0), true); }

    private static final int PAD = 4, GAP = 4;

    // Room at the left for a portrait, so the text never overlaps the head.
    private int headRoom() { return config.pinHead ? 20 : 0; }

    int width(List<String> lines) {
        avn font = CleanFont.of("pinned");
        int w = 0;
        for (String l : lines) w = Math.max(w, font.a(l));
        // Text width, head room and padding on both sides, scaled by pinScale percent. 80 px of
        // text with a head at 150% gives (80+20+8)*1.5 = 162.
        return Math.round((w + headRoom() + PAD * 2) * config.pinScale / 100f);
    }

    int height(List<String> lines) {
        // The head is the only taller thing on a card, so height asks for it by name.
        return Math.round((Math.max(lines.size() * 10, config.pinHead ? 18 : 0) + PAD * 2 - 1) * config.pinScale / 100f);
    }

    private void drawAt(int x, int y, int outerW, List<String> lines, String name) {
        avn font = CleanFont.of("pinned");
        float s = config.pinScale / 100f;
        // The whole card is drawn under one scale transform, in unscaled units.
        int w = Math.round(outerW / s), h = Math.max(lines.size() * 10, config.pinHead ? 18 : 0) + PAD * 2 - 1;
        bfl.E();
        bfl.b(x, y, 0.0F);
        bfl.a(s, s, 1.0F);
        Draw.panel(w, h, 3, 0x141418, config.pinOpacity);
        Draw.roundedRect(0, 0, 2, h, 1, Draw.ACCENT);
        if (config.pinHead) {
            // A 16 px head at PAD leaves 4 px before text starts at PAD plus the 20 px head room.
            Heads.draw(game.skinOfName(name), PAD, PAD, 16);
        }
        for (int i = 0; i < lines.size(); i++) {
            font.a(Draw.panelText(lines.get(i)), (float) (PAD + headRoom()), (float) (PAD + i * 10), 0xFFFFFFFF);
        }
        bfl.F();
    }
}
