/*
 * Shows one player's profile as a centered card with a header, a stats area, tags and a row of
 * action buttons, plus an optional pair of tabs that switch between ranked stats and general
 * stats. The constructor resolves the player against the lobby and calls load(), which sets state
 * right away or later from the lookup callback passed through j.a. Each render pass rebuilds the
 * hit rectangles in tabRects, gameRows and buttons, and the mouse handler tests those, so clicks
 * match what the last frame drew. The card's height is measured after drawing and fed back into
 * b(), so the size follows the content from one frame to the next.
 */
package fr.elnonia.game;

import fr.elnonia.core.format.ProfileCard;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.avp;
import unnamed.axu;
import unnamed.bfl;
import unnamed.bmz;
import unnamed.jy;

/** Profile card as a centered Lookout GUI : playernames, tag, tab for Rbw. */
final class ProfileCardScreen extends axu {

    /**
     * W is the card width in unscaled units. BUTTON_H is both the drawn height of each action
     * button and the height used when testing clicks on it.
     */
    private static final int W = 250, BUTTON_H = 16;

    private final LookoutGame game;
    private final String name;
    private final LobbyPlayer inLobby;
    /**
     * LOADING lasts until the lookup settles. OK is set only by show(). Every other value picks a
     * text in message().
     */
    private enum State { LOADING, OK, NICKED, UNKNOWN, NEVER, FAILED, HIDDEN }
    private State state = State.LOADING;
    private BedwarsStats stats;
    /**
     * The open animation is timed from openedAt: it runs for its first 160 ms.
     */
    private final long openedAt = System.currentTimeMillis();

    /**
     * height starts at 150 only as a first guess. The render pass overwrites it with the measured
     * content height.
     */
    private int px, py, height = 150;
    /**
     * ranked is fixed at construction. rankedTab starts equal to it and afterwards changes only
     * when a tab is clicked.
     */
    private final boolean ranked;
    private boolean rankedTab;
    /**
     * Both entries stay null until the first ranked render. The click handler skips null entries.
     */
    private final int[][] tabRects = new int[2][];
    /**
     * parent is null when the two-argument constructor is used. It is passed to j.a on close, on
     * key code 1 and on a click outside the card.
     */
    private final axu parent;

    ProfileCardScreen(LookoutGame game, String name) {
        this(game, name, null, false);
    }

    /**
     * When the player is in the lobby, the lobby's spelling of the name replaces the given one, so
     * later lookups use it. The ranked view is enabled by forceRanked, by a ranked playing mode,
     * or by the DevCapture flag.
     */
    ProfileCardScreen(LookoutGame game, String name, axu parent, boolean forceRanked) {
        this.game = game;
        this.parent = parent;
        this.inLobby = game.findInLobby(name);
        this.name = inLobby != null ? inLobby.name : name;
        this.ranked = forceRanked || game.playingMode() == GameMode.RANKED || DevCapture.rankedCard;
        this.rankedTab = this.ranked;
        // load() runs last because it reads name and inLobby.
        load();
    }

    /**
     * The order of checks matters. A hidden player and a nicked player get no lookup at all, and a
     * cached OK result is shown without going to the network.
     */
    private void load() {
        if (game.streamerHides(name)) { state = State.HIDDEN; return; }
        if (inLobby != null && game.isNicked(inLobby)) { state = State.NICKED; return; }
        PlayerResult known = inLobby == null ? null : game.knownResult(inLobby);
        if (known != null && known.isOk()) { show(known); return; }
        // The callback is routed through j.a before state changes. An OK result is shown. No
        // result, no uuid and not existing gives UNKNOWN. A not-found result gives NEVER. Anything
        // else, such as an existing name with a null result, gives FAILED.
        game.lookupName(name, (n, uuid, r, exists) -> j.a(() -> {
            if (r != null && r.isOk()) show(r);
            else if (!exists && uuid == null && r == null) state = State.UNKNOWN;
            else if (r != null && r.isNotFound()) state = State.NEVER;
            else state = State.FAILED;
        }));
    }

    /**
     * stats is assigned before state becomes OK, so the OK branch of render never sees null stats.
     */
    private void show(PlayerResult r) { stats = r.stats; state = State.OK; }

    /**
     * The scale fits the card inside l-8 by m-8 and is capped at 1. Example with l=200, m=400 and
     * height 150: 192/250 gives 0.768. Then px = ((int)(260.4)-250)/2 = 5, and py = max(4,
     * (520-150)/2) = 185.
     */
    public void b() {
        scale = Math.min(1f, Math.min((l - 8) / (float) W, (m - 8) / (float) height));
        // centered within the scaled space
        px = ((int) (l / scale) - W) / 2;
        py = Math.max(4, ((int) (m / scale) - height) / 2);
    }

    /**
     * scale defaults to 1 so that mouse coordinates can be divided by it even before b() has run.
     */
    private float scale = 1f;

    @Override
    public void a(int realMouseX, int realMouseY, float partialTicks) {
        a(0, 0, l, m, DevCapture.plainBackground() ? 0xFF0C0C0F : 0x88000000);
        // Mouse coordinates are divided by scale so they share the unscaled space in which every
        // stored rectangle is kept.
        int mouseX = (int) (realMouseX / scale), mouseY = (int) (realMouseY / scale);
        float open = Math.min(1f, (System.currentTimeMillis() - openedAt) / 160f);
        bfl.E();
        bfl.a(scale, scale, 1);
        // open rises from 0 to 1 over 160 ms. s eases out from 0.95 to 1: at open=0.5, s = 0.95 +
        // 0.05*0.75 = 0.9875.
        float s = 0.95f + 0.05f * (1 - (1 - open) * (1 - open));
        // The card center is passed in before s and negated after it, so the pop-in is centered on
        // the card rather than on its corner.
        bfl.b(px + W / 2f, py + height / 2f, 0);
        bfl.a(s, s, 1);
        bfl.b(-(px + W / 2f), -(py + height / 2f), 0);

        int top = py;
        Draw.roundedRect(px, top, px + W, top + height, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(px, top, px + W, top + 3, 2, Draw.ACCENT);

        drawHead(px + 12, top + 12);
        // On the ranked tab the rank comes from the trimmed lobby prefix, and otherwise from the
        // colored stats rank. An empty rank leaves only the white name.
        String rank = ranked && rankedTab
                ? (inLobby != null && inLobby.prefix != null ? inLobby.prefix.trim() : "")
                : (stats == null ? "" : StatColors.rank(stats.rank));
        String title = CleanFont.get().a((rank.isEmpty() ? "§f" : rank + " §f") + name, 192);
        CleanFont.get().a(title, (float) (px + 46), (float) (top + 14), -1);
        String sub = subtitle();
        CleanFont.get().a(sub, px + 46, top + 27, Draw.TEXT_MUTED, false);

        int y = top + 48;

        // Each tab is its label width plus 14. Tab 0 is the ranked tab, and its rectangle is
        // stored for the click handler at the same index.
        if (ranked) {
            String[] labels = {I18n.t("card.tab_ranked"), I18n.t("card.tab_hypixel")};
            int tx = px + 12;
            for (int t = 0; t < 2; t++) {
                int tw = CleanFont.get().a(labels[t]) + 14;
                boolean on = (t == 0) == rankedTab;
                Draw.roundedRect(tx, y - 2, tx + tw, y + 12, 3,
                        on ? Draw.ACCENT : (Draw.inside(mouseX, mouseY, tx, y - 2, tw, 14) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
                CleanFont.get().a(labels[t], tx + 7, y + 1, on ? Draw.ACCENT_INK : Draw.TEXT, false);
                tabRects[t] = new int[]{tx, y - 2, tw, 14};
                tx += tw + 4;
            }
            y += 18;
        }

        // On the ranked tab the checks run in this order: the "soon" notice, then the loading
        // spinner, then a missing-data message, then the stats grid.
        if (ranked && rankedTab && game.rankedSoon()) {
            CleanFont.get().a("§e" + I18n.t("ranked.soon"), px + 12, y, Draw.TEXT, false);
            y += 16;
        } else if (ranked && rankedTab) {
            // Nicked and hidden players are never looked up for ranked data, so r and rs stay null
            // for them.
            RbwStats r = state == State.NICKED || state == State.HIDDEN ? null : game.rbwOf(name);
            RbwRepository.State rs = state == State.NICKED || state == State.HIDDEN
                    ? null : game.rbwStateOf(name);
            // The spinner shows only when nothing is cached and the repository reports LOADING.
            // Its angle is ms % 1200 / 1200 * 360, which makes one turn every 1.2 s.
            if (r == null && rs == RbwRepository.State.LOADING) {
                // the logo spins in place while the ranked stats load
                bfl.E();
                bfl.b(px + 19, y + 6, 0);
                bfl.b(System.currentTimeMillis() % 1200L / 1200f * 360f, 0, 0, 1);
                Logo.drawMark(-7, -7, 1);
                bfl.F();
                CleanFont.get().a("§7" + I18n.t("card.loading"), px + 32, y + 2, Draw.TEXT, false);
                y += 18;
            } else if (r == null) {
                // The message key follows state. Nicked and hidden have their own keys, and all
                // other cases say that the player has never played ranked.
                CleanFont.get().a("§7" + I18n.t(state == State.NICKED
                                ? "cmd.sc_nicked" : state == State.HIDDEN ? "card.hidden" : "card.rbw_never", name),
                        px + 12, y, Draw.TEXT, false);
                y += 16;
            } else {
                // With zero losses the ratio falls back to the win count, to avoid dividing by
                // zero. So 7 wins and 0 losses shows 7.00, and 9 wins and 4 losses shows 2.25.
                double wlr = r.losses == 0 ? r.wins : (double) r.wins / r.losses;
                String[][] rows = {
                        {I18n.t("column.RBW_RANK"), "§" + RbwStats.colorOf(r.rank) + r.rank},
                        {"ELO", r.cell()},
                        {I18n.t("column.RBW_WLR"), "§" + StatColors.wlr(wlr) + String.format(Locale.ROOT, "%.2f", wlr)},
                        {I18n.t("column_label.RBW_WINS").replaceFirst("^[^:]*: ", ""), "§f" + r.wins},
                        {I18n.t("card.losses"), "§f" + r.losses},
                        {"MVPs", "§e" + r.mvps},
                        {I18n.t("card.position"), r.position == null ? "§7-" : "§f#" + r.position},
                        {I18n.t("card.streak"), "§f" + r.streak},
                        {I18n.t("card.peak"), "§" + RbwStats.colorOf(RbwStats.rankOf(r.peakElo)) + r.peakElo},
                        {I18n.t("card.week"), (r.weekElo >= 0 ? "§a+" : "§c") + r.weekElo},
                };
                // Each column is (W-24)/2 = 113 wide. Row i goes to column i%2 and line i/2, and
                // its value is right-aligned 8 units before the column's end.
                int colW = (W - 24) / 2;
                for (int i = 0; i < rows.length; i++) {
                    int cx = px + 12 + (i % 2) * colW, cy = y + (i / 2) * 12;
                    CleanFont.get().a(rows[i][0], cx, cy, Draw.TEXT_MUTED, false);
                    CleanFont.get().a(rows[i][1], cx + colW - 8 - CleanFont.get().a(rows[i][1]), cy, -1, false);
                }
                // The line count rounds up. Ten rows take 5 lines, which advances y by 60+4.
                y += ((rows.length + 1) / 2) * 12 + 4;
                y = drawGames(r, y, mouseX, mouseY);
            }
        } else if (state == State.OK) {
            // rows of two columns
            List<ProfileCard.Row> rows = ProfileCard.rows(stats);
            int colW = (W - 24) / 2;
            for (int i = 0; i < rows.size(); i++) {
                int cx = px + 12 + (i % 2) * colW, cy = y + (i / 2) * 12;
                CleanFont.get().a(rows.get(i).label, cx, cy, Draw.TEXT_MUTED, false);
                String v = rows.get(i).value;
                CleanFont.get().a(v, cx + colW - 8 - CleanFont.get().a(v), cy, -1, false);
            }
            // This also rounds up: 7 rows take 4 lines, so y advances by 48+6.
            y += ((rows.size() + 1) / 2) * 12 + 6;
        } else {
            // In every other state the message is wrapped to W-24, with 10 units per line.
            for (String line : CleanFont.get().c(message(), W - 24)) {
                CleanFont.get().a(line, px + 12, y, Draw.TEXT, false);
                y += 10;
            }
            y += 6;
        }

        // tags() builds a new list on each call, so adding the placeholder here does not carry
        // over into later frames.
        List<String> tags = tags();
        if (tags.isEmpty()) tags.add("§7" + I18n.t("card.no_tags"));
        for (String tag : tags) {
            CleanFont.get().a(tag, px + 12, y, -1, false);
            y += 11;
        }

        // "mark as:"
        y += 6;
        CleanFont.get().a(I18n.t("card.mark_as"), px + 12, y, Draw.TEXT_MUTED, false);
        y += 11;

        // Both lists are rebuilt each frame and kept index-aligned, so buttons.get(i) always
        // belongs to buttonKeys.get(i).
        buttons.clear(); buttonKeys.clear();
        PersonalTags.Tag mine = game.personalTagOf(name, inLobby);
        // The two tag buttons are always present. Untag appears only when a personal tag exists,
        // pin is left out for nicked players, and report is left out for your own name (compared
        // case-insensitively). Close always comes last.
        List<String> keys = new ArrayList<>(Arrays.asList("card.tag_sniper", "card.tag_friend"));
        if (mine != null) keys.add("card.untag");
        if (state != State.NICKED) keys.add(game.isPinned(name) ? "card.unpin" : "card.pin");
        if (!name.equalsIgnoreCase(game.selfName())) keys.add("card.report");
        keys.add("card.close");
        int bx = px + 12, by = y;
        for (String key : keys) {
            String label = I18n.t(key);
            boolean pin = key.equals("card.pin") || key.equals("card.unpin");
            // Pin buttons are 9 units wider to make room for the icon. A button that would pass
            // px+W-12 wraps to a new row BUTTON_H+4 lower.
            int bw = CleanFont.get().a(label) + 12 + (pin ? 9 : 0);
            if (bx + bw > px + W - 12) { bx = px + 12; by += BUTTON_H + 4; }
            boolean hover = Draw.inside(mouseX, mouseY, bx, by, bw, BUTTON_H);
            boolean primary = key.equals("card.close");
            // The tag button whose key matches the personal tag's kind gets an accent underline.
            // For example, a kind named FRIEND matches "card.tag_friend".
            boolean current = mine != null && key.equals("card.tag_" + mine.kind.name().toLowerCase(Locale.ROOT));
            Draw.roundedRect(bx, by, bx + bw, by + BUTTON_H, 3,
                    primary ? Draw.ACCENT : (hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED));
            if (current) Draw.roundedRect(bx, by + BUTTON_H - 2, bx + bw, by + BUTTON_H, 1, Draw.ACCENT);
            if (pin) drawPin(bx + 5, by + 3, key.equals("card.unpin"));
            CleanFont.get().a(label, bx + 6 + (pin ? 9 : 0), by + 4, primary ? Draw.ACCENT_INK : Draw.TEXT, false);
            buttons.add(new int[]{bx, by, bw, keys.size()});
            buttonKeys.add(key);
            bx += bw + 4;
        }
        // Resize the card to what its content actually needs.
        int needed = by + BUTTON_H + 10 - top;
        if (needed != height) { height = needed; b(); }
        bfl.F();
        super.a(realMouseX, realMouseY, partialTicks);
    }

    private final List<int[]> gameRows = new ArrayList<>();
    private final List<String> gameIds = new ArrayList<>();

    /** The recent games, one row each, with who was on the team and the result. */
    private int drawGames(RbwStats r, int y, int mouseX, int mouseY) {
        // Clearing both lists each time means only rows drawn this frame can be clicked. With no
        // games, only 2 units of spacing are added.
        gameRows.clear(); gameIds.clear();
        if (r.recentGames == null || r.recentGames.isEmpty()) { return y + 2; }
        CleanFont.get().a(I18n.t("card.last_games"), px + 12, y, Draw.TEXT_MUTED, false);
        y += 11;
        int rowW = W - 24;
        for (RbwStats.Game g : r.recentGames) {
            boolean hover = Draw.inside(mouseX, mouseY, px + 12, y, rowW, 25);
            Draw.roundedRect(px + 12, y, px + 12 + rowW, y + 25, 3, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
            // The left text is cut to leave room for the right text plus 14 units of gap.
            String left = (g.won ? "§a✔ " : "§c✘ ") + "§f" + g.gameId + " §7" + (g.map == null ? "" : g.map);
            String right = (g.eloDiff >= 0 ? "§a+" : "§c") + g.eloDiff
                    + (g.mvp ? " §6MVP" : "") + " §8" + ago(g.at);
            int rightW = CleanFont.get().a(right);
            CleanFont.get().a(CleanFont.get().a(left, rowW - rightW - 14), px + 16, y + 3, -1, false);
            CleanFont.get().a(right, px + 12 + rowW - 4 - rightW, y + 3, -1, false);
            // teammates, then the opponents, as little heads
            int hx = heads(g.teammates, px + 16, y + 14);
            CleanFont.get().a("§8vs", hx + 2, y + 14, -1, false);
            heads(g.opponents, hx + 4 + CleanFont.get().a("vs") + 2, y + 14);
            gameRows.add(new int[]{px + 12, y, rowW, 25});
            gameIds.add(g.gameId);
            // The row stride is 27: 25 for the row plus a gap of 2.
            y += 27;
        }
        return y + 2;
    }

    /**
     * Each head is 8 wide with a step of 10. A null list draws nothing and returns x unchanged.
     */
    private int heads(List<String> names, int x, int y) {
        if (names == null) { return x; }
        for (String n : names) {
            Heads.draw(game.skinOfName(n), x, y, 8);
            x += 10;
        }
        return x;
    }

    /**
     * A timestamp of zero or less gives an empty string, and a time in the future clamps to 0m.
     * Below 60 minutes the result is in minutes and below 48 hours in hours. So 150 minutes gives
     * "2h" and 3000 minutes gives "2d".
     */
    private static String ago(long at) {
        if (at <= 0L) { return ""; }
        long minutes = Math.max(0L, (System.currentTimeMillis() - at) / 60000L);
        if (minutes < 60L) { return minutes + "m"; }
        if (minutes < 48L * 60L) { return (minutes / 60L) + "h"; }
        return (minutes / 1440L) + "d";
    }

    /** A little red thumbtack, drawn from quads. */
    private static void drawPin(int x, int y, boolean crossed) {
        Draw.roundedRect(x + 1, y, x + 6, y + 5, 2, 0xFFE5484D);
        Draw.roundedRect(x + 2, y + 1, x + 3, y + 2, 0, 0xFFFF9A9E);
        a(x + 3, y + 5, x + 4, y + 10, 0xFFB8B8C0);
        // When crossed, eight 1-by-1 squares step down and to the right from (x, y+1), which forms
        // a diagonal stroke over the pin.
        if (crossed) {
            for (int i = 0; i < 8; i++) {
                a(x + i, y + 1 + i, x + i + 1, y + 2 + i, Draw.TEXT);
            }
        }
    }

    /**
     * Each entry holds the button's x, y, width and the button count. The click test reads only
     * the first three values, together with BUTTON_H.
     */
    private final List<int[]> buttons = new ArrayList<>();
    private final List<String> buttonKeys = new ArrayList<>();

    private String subtitle() {
        // Without ranked data, only the lobby note is shown, with its separator removed, or
        // nothing at all.
        if (ranked && rankedTab) {
            RbwStats r = state == State.NICKED || state == State.HIDDEN ? null : game.rbwOf(name);
            String lobby = inLobby != null ? " §8· §7" + I18n.t("card.in_lobby") : "";
            return r == null ? lobby.replace(" §8· ", "")
                    : "§" + RbwStats.colorOf(r.rank) + r.rank + " §7" + r.elo + " ELO" + lobby;
        }
        // States other than OK have no stats, so no threat level is computed and at most the lobby
        // note is shown.
        if (state != State.OK) return inLobby != null ? I18n.t("card.in_lobby") : "";
        ThreatLevel level = game.threatOf(stats, inLobby);
        String lobby = inLobby != null ? " §8· §7" + I18n.t("card.in_lobby") : "";
        return "§" + level.colorCode + I18n.t("threat.line", I18n.t("threat." + level.name())) + lobby;
    }

    private String message() {
        switch (state) {
            case LOADING: return "§7" + I18n.t("cmd.sc_looking", name);
            case NICKED: return "§c" + I18n.t("cmd.sc_nicked", name);
            case UNKNOWN: return "§7" + I18n.t("cmd.sc_unknown", name);
            case NEVER: return "§7" + I18n.t("cmd.sc_never", name);
            case HIDDEN: return "§7" + I18n.t("card.hidden");
            default: return "§7" + I18n.t("cmd.sc_failed");
        }
    }

    /**
     * Tags are listed in this order: the verified cheat line, then the entries that need a lobby
     * player (Urchin tags and the badge), then the personal tag.
     */
    private List<String> tags() {
        List<String> out = new ArrayList<>();
        String cheat = game.verifiedCheat(name);
        if (cheat != null) out.add("§4§l" + I18n.t("verified.tag") + " §r§7" + I18n.t("verified.reason", cheat));
        if (inLobby != null) {
            for (UrchinTag t : game.urchinTags(inLobby)) {
                out.add("§" + t.level.colorCode + "Urchin: " + t.type
                        + (t.reason == null || t.reason.isEmpty() ? "" : " §7" + t.reason));
            }
            String badge = game.badgeOf(inLobby);
            if (badge != null && !badge.isEmpty()) out.add("§6§l✦ " + I18n.t("badge." + badge));
        }
        PersonalTags.Tag mine = game.personalTagOf(name, inLobby);
        if (mine != null) {
            out.add("§" + mine.kind.colorCode + I18n.t("card.your_tag") + " "
                    + I18n.t("tag." + mine.kind.name()) + (mine.note.isEmpty() ? "" : " §7" + mine.note));
        }
        return out;
    }

    private void drawHead(int x, int y) {
        // A nicked player outside the lobby gets no name-based skin. A null skin is replaced by
        // bmz.a(). The 64-by-64 texture is drawn twice at 26 by 26, from region (8,8) and then
        // from (40,8), at the same spot.
        jy skin = inLobby != null ? game.skinOf(inLobby)
                : state == State.NICKED ? null : game.skinOfName(name);
        if (skin == null) skin = bmz.a();
        j.P().a(skin);
        bfl.c(1, 1, 1, 1);
        bfl.l();
        avp.a(x, y, 8, 8, 8, 8, 26, 26, 64, 64);
        avp.a(x, y, 40, 8, 8, 8, 26, 26, 64, 64);
    }

    /**
     * Only button 0 acts. Clicks are checked against the rectangles from the last frame: tabs
     * first, then game rows, then action buttons, and last a click outside the card. A click
     * inside the card that hits nothing does nothing.
     */
    protected void a(int realMouseX, int realMouseY, int button) throws IOException {
        if (button != 0) return;
        int mouseX = (int) (realMouseX / scale), mouseY = (int) (realMouseY / scale);
        // the Ranked / Hypixel tabs
        for (int t = 0; t < 2; t++) {
            int[] r = tabRects[t];
            if (ranked && r != null && Draw.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                rankedTab = (t == 0);
                return;
            }
        }
        // a recent game opens its replay
        for (int i = 0; i < gameRows.size(); i++) {
            int[] g = gameRows.get(i);
            // gameRows keep their old entries after a switch to the other tab, because drawGames
            // no longer runs. This guard stops clicks on rows that are no longer shown.
            if (ranked && rankedTab && Draw.inside(mouseX, mouseY, g[0], g[1], g[2], g[3])) {
                j.a((axu) null);
                game.watchReplay(gameIds.get(i));
                return;
            }
        }
        for (int i = 0; i < buttons.size(); i++) {
            int[] b = buttons.get(i);
            if (!Draw.inside(mouseX, mouseY, b[0], b[1], b[2], BUTTON_H)) continue;
            String key = buttonKeys.get(i);
            // Pin also passes null to j.a, while unpin stays on the card. Any remaining key is a
            // tag key, and its suffix becomes the argument: "card.tag_sniper" sends "/lookout tag
            // <name> sniper".
            if (key.equals("card.close")) j.a(parent);
            else if (key.equals("card.report")) j.a(game.reportGate(new ReportScreen(game, name, null)));
            else if (key.equals("card.pin")) {
                game.pin(name);
                j.a((axu) null);
            }
            else if (key.equals("card.unpin")) game.unpin(name);
            else if (key.equals("card.untag")) game.onCommand("/lookout untag " + name);
            else game.onCommand("/lookout tag " + name + " "
                    + key.substring("card.tag_".length()));
            return;
        }
        if (!Draw.inside(mouseX, mouseY, px, py, W, height)) j.a(parent);
    }

    /**
     * Only key code 1 acts, passing parent to j.a. Every other key is ignored.
     */
    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        // Escape
        if (keyCode == 1) j.a(parent);
    }

    public void c() {}

    public boolean d() { return false; }
}
