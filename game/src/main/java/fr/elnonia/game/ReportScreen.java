package fr.elnonia.game;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.CheatHints;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.TextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.input.Keyboard;

import unnamed.avw;
import unnamed.axu;
import unnamed.bfl;

/** The in-game report composer: pick what the report is about, add proof and
 *  a note, then send it. */
final class ReportScreen extends axu {

    /**
     * Chip width, text widths and every x offset derive from this, so changing it reflows the
     * whole panel.
     */
    private static final int W = 290; // logical width; height follows the content
    private static final int CHIP_H = 16;
    private static final int GAP = 4;

    /** The report categories, id to label, in display order. */
    static final Map<String, String> CHEATS = new LinkedHashMap<>();

    private final LookoutGame game;
    private final String name;
    /**
     * Categories in the order they were picked; a copy is what gets sent.
     */
    private final List<String> picked = new ArrayList<>();
    private String replay;
    private String gameId;
    /** The video link field. */
    private avw link;
    /** Free-text note sent with the report. */
    private TextArea note;
    /** The flag evidence we gathered, offered to attach. */
    private final String evidence;
    /** When we flagged them ourselves, the note starts with what was flagged. */
    private String prefill;
    /** The evidence is attached by default; the note always is. */
    private boolean sendEvidence = true;
    /** The reported name is your own. */
    private final boolean self;
    /** Field for a Hypixel replay code when no share was found and the game is not ranked. */
    private avw replayField;
    private final boolean ranked;
    /** Also open the server's own report command after sending. */
    private boolean serverReport;
    private final String serverCommand;
    private boolean sending;

    /** The panel, in scaled units, and the clickable areas it registered. */
    private int panelX;
    private int panelY;
    /**
     * Starting guess only; the draw pass replaces it with the measured height once the first frame
     * is drawn.
     */
    private int panelHeight = 280;
    private float scale = 1f;
    private int virtualWidth;
    private int virtualHeight;
    /**
     * Parallel to actions: the bounds at index i trigger the action at index i.
     */
    private final List<int[]> areas = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    static {
        CHEATS.put("killaura", "KillAura");
        CHEATS.put("reach", "Reach");
        CHEATS.put("velocity", "Anti-KB");
        CHEATS.put("scaffold", "Scaffold");
        CHEATS.put("speed", "Speed / Fly");
        CHEATS.put("autoblock", "AutoBlock");
        CHEATS.put("noslow", "NoSlow");
        CHEATS.put("omnisprint", "OmniSprint");
        CHEATS.put("autoclutch", "AutoClutch");
        CHEATS.put("autoclicker", "AutoClicker");
        CHEATS.put("aimassist", "Aim Assist");
        CHEATS.put("blink", "Blink / Lag");
        CHEATS.put("nofall", "NoFall");
        CHEATS.put("fastplace", "FastPlace");
        CHEATS.put("bednuker", "Bed Nuker");
        CHEATS.put("esp", "ESP");
        CHEATS.put("antivoid", "Anti-Void");
        CHEATS.put("antifireball", "Anti-Fireball");
        CHEATS.put("other", "Other");
    }

    ReportScreen(LookoutGame game, String name, String gameId) {
        this(game, name, gameId, null);
    }

    /**
     * @param cheat one of {@link #CHEATS} — the category opens pre-selected. When given, the
     *              categories of the player's flagged checks are pre-selected too and the note
     *              is prefilled with them.
     */
    ReportScreen(LookoutGame game, String name, String gameId, String cheat) {
        this.game = game;
        // An unknown id is ignored rather than added, so picked only ever holds keys of CHEATS.
        if (cheat != null && CHEATS.containsKey(cheat)) picked.add(cheat);
        // Flagged checks are only consulted when a category was passed in; the two-argument
        // constructor never pre-selects or prefills.
        if (cheat != null) {
            StringBuilder seen = new StringBuilder();
            for (String check : game.flaggedChecks(name)) {
                String id = GameFlagger.cheatOf(check);
                // Each flagged check adds its category when it maps to a known one.
                if (CHEATS.containsKey(id) && !picked.contains(id)) picked.add(id);
                // Every flagged check is listed in the note, even one whose category is unknown
                // and so was not pre-selected.
                seen.append(seen.length() == 0 ? "" : ", ").append(I18n.t("flagger.short." + check));
            }
            if (seen.length() > 0) {
                // Prefill the note with the flagged checks, the weekly count and the
                // mode; the user can still edit it.
                int week = GameFlagger.memory().count(name, System.currentTimeMillis());
                String mode = game.playingModeName();
                // The weekly count only appears from 2 upward, and the mode only when one is
                // known.
                prefill = I18n.t("report.prefill", seen.toString())
                        + (week > 1 ? " " + I18n.t("flagger.week", week) + "." : "")
                        + (mode != null ? " " + mode + "." : "");
            }
        }
        this.evidence = game.flagEvidence(name);
        this.self = name.equalsIgnoreCase(game.selfName());
        this.name = name;
        // The last shared replay is offered as proof.
        this.replay = game.lastReplayShare();
        // An empty id counts as no id, so the rest of the screen only has to test for null.
        this.gameId = gameId != null && !gameId.isEmpty() ? gameId : null;
        // A given game id marks the report as ranked even when the current mode is not ranked,
        // which hides the replay-code field.
        this.ranked = game.playingMode() == GameMode.RANKED || this.gameId != null;
        this.serverCommand = game.serverReportCommand(name);
        // The server report box starts ticked whenever a command exists.
        this.serverReport = serverCommand != null;
    }

    @Override
    public void b() {
        Keyboard.enableRepeatEvents(true);
        // The fields are created only once, so running this again keeps what was typed and only
        // redoes the layout.
        if (link == null) {
            // The note is capped at 500 characters.
            note = new TextArea(500).placeholder(I18n.t("report.note_hint"));
            // The trailing space lets typing continue straight after the prefilled text.
            if (prefill != null) note.setText(prefill + " ");
            note.focus(true);
            link = new avw(1, CleanFont.get(), 0, 0, W - 24, 14);
            link.f(200);
            replayField = new avw(3, CleanFont.get(), 0, 0, W - 24, 14);
            replayField.f(160);
        }
        layout();
    }

    /** Scale the panel down to fit the window. Everything then draws and clicks
     *  in one virtual space scaled back to the screen. */
    private void layout() {
        // Never scales up. For example, with l at 250 and the default height, scale is min(1,
        // 242/290 ≈ 0.83, (m-8)/280).
        scale = Math.min(1f, Math.min((l - 8f) / W, (m - 8f) / panelHeight));
        virtualWidth = (int) (l / scale);
        virtualHeight = (int) (m / scale);
        panelX = (virtualWidth - W) / 2;
        // The panel keeps a 4-unit top margin even when it is taller than the scaled space.
        panelY = Math.max(4, (virtualHeight - panelHeight) / 2);
    }

    @Override
    public void m() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public boolean d() {
        // The game keeps running behind the screen.
        return false;
    }

    private void area(int x, int y, int w, int height, Runnable action) {
        areas.add(new int[]{x, y, w, height});
        actions.add(action);
    }

    @Override
    public void a(int realMx, int realMy, float partialTicks) {
        a(0, 0, l, m, DevCapture.plainBackground() ? 0xff0c0c0f : 0x88000000);

        // Everything hangs in the virtual space the panel was laid out in; the
        // cursor is mapped down to match.
        int mx = (int) (realMx / scale);
        int my = (int) (realMy / scale);
        bfl.E();
        bfl.a(scale, scale, 1f);
        // Click targets are rebuilt on every frame, so a click is tested against what the last
        // frame drew.
        areas.clear();
        actions.clear();

        int top = panelY;
        Draw.roundedRect(panelX, top, panelX + W, top + panelHeight, 6, Draw.SURFACE_SOLID);
        Draw.roundedRect(panelX, top, panelX + W, top + 3, 2, Draw.ACCENT);

        int x0 = panelX + 12;
        int y = top + 12;
        Heads.draw(game.skinOfName(name), x0, y - 2, 12);
        String title = CleanFont.get().a(I18n.t("report.title", name), W - 40);
        CleanFont.get().a(title, (float) (x0 + 16), (float) y, 0xffffffff);
        y += 16;

        if (self) {
            // Reporting yourself is refused: only a message and a close button.
            y = wrapped("§c" + I18n.t("report.self"), x0, y, W - 24) + 8;
            String close = I18n.t("report.cancel");
            int cw = CleanFont.get().a(close) + 16;
            int cx = panelX + W - 12 - cw;
            Draw.roundedRect(cx, y, cx + cw, y + 16, 3, Draw.SURFACE_RAISED);
            CleanFont.get().a(close, cx + 8, y + 4, Draw.TEXT, false);
            area(cx, y, cw, 16, () -> j.a((axu) null));
            y += 26;
            // The self branch returns early, so it must reach bfl.F() here just as the main path
            // does further down.
            bfl.F();
            // Same measure-and-relayout step as at the end of the main path.
            if (y - top != panelHeight) {
                panelHeight = y - top;
                layout();
            }
            super.a(realMx, realMy, partialTicks);
            return;
        }

        // The note first: what was seen, in words.
        y = label(I18n.t("report.note"), x0, y);
        note.x = x0;
        note.y = y;
        note.w = W - 24;
        note.draw(CleanFont.get());
        y += note.height(CleanFont.get()) + GAP;

        // Categories the note's words suggest get an outline; clicking a chip
        // toggles it.
        List<String> suggested = CheatHints.suggest(note.text());
        y = label(I18n.t("report.what"), x0, y);
        // Four chips per row: (290 - 24 - 3*4) / 4 = 63 units wide.
        int chipW = (W - 24 - GAP * 3) / 4;
        int i = 0;
        for (Map.Entry<String, String> cheat : CHEATS.entrySet()) {
            int cx = x0 + (i % 4) * (chipW + GAP);
            int cy = y + (i / 4) * (CHIP_H + GAP);
            boolean on = picked.contains(cheat.getKey());
            // A suggested category loses its outline once picked.
            boolean hint = !on && suggested.contains(cheat.getKey());
            boolean hover = Draw.inside(mx, my, cx, cy, chipW, CHIP_H);
            if (hint) Draw.roundedRect(cx - 1, cy - 1, cx + chipW + 1, cy + CHIP_H + 1, 4, Draw.ACCENT);
            Draw.roundedRect(cx, cy, cx + chipW, cy + CHIP_H, 3,
                     on ? Draw.ACCENT : hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
            String label = cheat.getKey().equals("other")
                    ? I18n.t("report.other") : cheat.getValue();
            Draw.fitted(CleanFont.get(), label, cx + 2, cy + 4, chipW - 4,
                        on ? Draw.ACCENT_INK : Draw.TEXT, false, true);
            area(cx, cy, chipW, CHIP_H, () -> {
                // remove() returns false when the id was absent, and only then is it added, so one
                // click toggles.
                if (!picked.remove(cheat.getKey())) picked.add(cheat.getKey());
            });
            i++;
        }
        // Rounds up to whole rows: 19 categories give (19 + 3) / 4 = 5 rows of 20 units.
        y += ((CHEATS.size() + 3) / 4) * (CHIP_H + GAP);
        // Tell the user when suggested categories are still unpicked.
        boolean hintsLeft = false;
        // Suggestions that are already picked do not count.
        for (String s : suggested) hintsLeft |= !picked.contains(s);
        if (hintsLeft) y = wrapped("§7" + I18n.t("report.suggested"), x0, y, W - 24);
        y += 4;

        // The proof: the share we found, a hint for ranked games, or a field
        // for a Hypixel replay code.
        y = label(I18n.t("report.proof"), x0, y);
        if (replay != null) {
            String remove = "§7[x]";
            int removeW = CleanFont.get().a(remove);
            // The name is cut short enough to leave room for the [x] on the same line.
            String shown = "§a✔ §f" + CleanFont.get().a(replay, W - 24 - removeW - 20);
            CleanFont.get().a(shown, x0, y, 0xffffffff, false);
            int rx = panelX + W - 12 - removeW;
            CleanFont.get().a(remove, rx, y, 0xffffffff, false);
            // Removing the found share brings back the ranked hint or the replay-code field on the
            // next frame.
            area(rx, y - 2, removeW, 12, () -> replay = null);
            y += 12;
        } else if (ranked) {
            y = wrapped("§7" + I18n.t("report.replay_hint"), x0, y, W - 24) + 2;
        } else {
            y = wrapped("§7" + I18n.t("report.hypixel_replay"), x0, y, W - 24) + 1;
            replayField.a = x0;
            replayField.f = y;
            replayField.g();
            y += CHIP_H + 4;
        }

        // Ranked games played with this player: clicking one selects it as the
        // game, clicking it again clears it. A given game id missing from the
        // list is shown first.
        List<RbwStats.Game> games = new ArrayList<>(game.rankedGamesWith(name));
        // Tells whether the chosen id is already one of the listed games.
        boolean listed = false;
        for (RbwStats.Game g : games)
            listed |= g.gameId.equals(gameId);
        if (gameId != null && !listed) {
            RbwStats.Game given = new RbwStats.Game();
            given.gameId = gameId;
            // The added entry has only its id set.
            games.add(0, given);
        }
        for (RbwStats.Game g : games) {
            boolean on = g.gameId.equals(gameId);
            boolean hover = Draw.inside(mx, my, x0, y, W - 24, 14);
            Draw.roundedRect(x0, y, x0 + W - 24, y + 14, 3,
                     on ? Draw.ACCENT : hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
            String text = g.gameId + "  §7" + (g.map == null ? "" : g.map) + "  " + ago(g.at);
            // The grey code is dropped on the selected row so the whole text reads on the accent
            // colour.
            text = CleanFont.get().a(on ? text.replace("§7", "") : text, W - 36);
            CleanFont.get().a(text, x0 + 6, y + 3, on ? Draw.ACCENT_INK : Draw.TEXT, false);
            // Clicking the selected game clears it; clicking another replaces it.
            area(x0, y, W - 24, 14, () -> gameId = g.gameId.equals(gameId) ? null : g.gameId);
            y += 16;
        }

        // The evidence offer: on by default, toggled with one click.
        if (!evidence.isEmpty()) {
            String box = (sendEvidence ? "§a☑ " : "§7☐ ") + "§f" + I18n.t("report.evidence");
            int by = y;
            y = wrapped(box, x0, y, W - 24);
            y = wrapped("§8" + evidence, x0 + 10, y, W - 34) + 4;
            // The click area spans both the checkbox line and the wrapped evidence text beneath
            // it.
            area(x0, by - 1, W - 24, y - by, () -> sendEvidence = !sendEvidence);
        }

        y += 4;
        // The video link field, labelled above.
        y = label(I18n.t("report.video"), x0, y);
        link.a = x0;
        link.f = y;
        link.g();
        y += CHIP_H + 4;

        if (serverCommand != null) {
            String box = (serverReport ? "§a☑ " : "§7☐ ") + "§f"
                    + I18n.t("report.server_too", serverCommand);
            List<String> lines = CleanFont.get().c(box, W - 24);
            int by = y;
            // Ten units per wrapped line, matching the drawing loop below.
            int bh = lines.size() * 10;
            for (String line : lines) {
                CleanFont.get().a(line, x0, y, 0xffffffff, false);
                y += 10;
            }
            area(x0, by - 1, W - 24, bh + 2, () -> serverReport = !serverReport);
            y += 6;
        }

        // Send needs at least one category, and stays greyed while an answer is pending.
        boolean ready = !picked.isEmpty() && !sending;
        String send = sending ? I18n.t("report.sending") : I18n.t("report.send");
        int sw = CleanFont.get().a(send) + 16;
        int sx = panelX + W - 12 - sw;
        Draw.roundedRect(sx, y, sx + sw, y + CHIP_H, 3,
                 ready ? Draw.ACCENT : Draw.SURFACE_RAISED);
        CleanFont.get().a(send, sx + 8, y + 4, ready ? Draw.ACCENT_INK : Draw.TEXT_MUTED, false);
        // The greyed button registers no area, so clicking it does nothing.
        if (ready) area(sx, y, sw, CHIP_H, this::send);

        String cancel = I18n.t("report.cancel");
        int cw = CleanFont.get().a(cancel) + 16;
        int cx = sx - 6 - cw;
        Draw.roundedRect(cx, y, cx + cw, y + CHIP_H, 3, Draw.inside(mx, my, cx, y, cw, CHIP_H) ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        CleanFont.get().a(cancel, cx + 8, y + 4, Draw.TEXT, false);
        area(cx, y, cw, CHIP_H, () -> j.a((axu) null));

        int bottom = y + CHIP_H;
        if (picked.isEmpty()) {
            // Say what the greyed button is waiting for — in the room left of
            // the buttons, or underneath when that room is too narrow.
            int room = cx - 6 - x0;
            // Under 60 units to the left of the buttons, the hint moves below them at full width.
            boolean below = room < 60;
            int ly = below ? y + CHIP_H + 4 : y + 4;
            for (String line : CleanFont.get().c("§7" + I18n.t("report.pick_one"),
                    below ? W - 24 : room)) {
                CleanFont.get().a(line, x0, ly, 0xffffffff, false);
                ly += 10;
            }
            // The panel grows to fit the hint when it sits below the buttons.
            bottom = Math.max(bottom, ly);
        }
        y = bottom + 10;

        bfl.F();
        int needed = y - top;
        // The measured height only applies from the next frame; the relayout recentres and
        // rescales the panel.
        if (needed != panelHeight) {
            panelHeight = needed;
            layout();
        }
        super.a(realMx, realMy, partialTicks);
    }

    /** Draw a muted section label and return the y just below it. */
    private int label(String text, int x, int y) {
        return wrapped("§7" + text, x, y, W - 24) + 1;
    }

    /** Draw text wrapped to a width and return the y just below the last line. */
    private int wrapped(String text, int x, int y, int width) {
        for (String line : CleanFont.get().c(text, width)) {
            CleanFont.get().a(line, x, y, 0xffffffff, false);
            y += 10;
        }
        return y;
    }

    /** Fill the note box from outside and take the focus away from it. */
    void demoNote(String s) {
        // The note exists only once the screen has been set up, so it may still be null here.
        if (note != null) note.setText(s);
        if (note != null) note.focus(false);
    }

    /** A game's age in minutes, hours or days; empty when unknown. */
    private static String ago(long at) {
        // A zero or negative time means unknown. A time in the future clamps to "0m".
        if (at <= 0) return "";
        long m = Math.max(0, (System.currentTimeMillis() - at) / 60000);
        if (m < 60) return m + "m";
        // Hours are shown up to 48 hours: 150 minutes is "2h", 3000 minutes is "2d".
        if (m < 2880) return m / 60 + "h";
        return m / 1440 + "d";
    }

    private void send() {
        // Stays set until the answer arrives, which keeps the send button from firing twice.
        sending = true;
        // A found share takes precedence over anything typed in the replay-code field.
        String proof = replay != null ? replay : replayField.b().trim();
        // Read at send time, so toggling the box while the answer is pending has no effect.
        boolean alsoServer = serverReport && serverCommand != null;
        game.sendReport(name, new ArrayList<>(picked), proof, gameId,
                link.b().trim(), note.text().trim(),
                sendEvidence ? evidence : "", status -> j.a(() -> {
            sending = false;
            game.reportAnswer(name, status);
            // A rejected note keeps the composer open.
            if ("bad_note".equals(status)) return;
            j.a((axu) null);
            if (alsoServer) game.openServerReport(serverCommand);
        }));
    }

    @Override
    protected void a(int mx, int my, int button) throws IOException {
        // Clicks arrive in screen units and are mapped into the scaled space the areas were
        // registered in.
        mx = (int) (mx / scale);
        my = (int) (my / scale);
        link.a(mx, my, button);
        note.click(mx, my);
        // The replay-code field only takes clicks in the case where it is drawn.
        if (!ranked && replay == null) replayField.a(mx, my, button);
        // The fields see every button, but area actions fire only for button 0.
        if (button != 0) return;
        // Areas are tested in the order they were registered, and the first hit wins.
        for (int i = 0; i < areas.size(); i++) {
            int[] bounds = areas.get(i);
            if (Draw.inside(mx, my, bounds[0], bounds[1], bounds[2], bounds[3])) {
                actions.get(i).run();
                return;
            }
        }
    }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        // Keys go to the link, then the note, then the replay-code field; only a key none of them
        // used reaches the superclass.
        if (link.m() && link.a(typedChar, keyCode)) return;
        if (note.focused() && note.typed(typedChar, keyCode)) return;
        if (replayField.m() && replayField.a(typedChar, keyCode)) return;
        super.a(typedChar, keyCode);
    }

    @Override
    public void e() {
        link.a();
        replayField.a();
    }
}
