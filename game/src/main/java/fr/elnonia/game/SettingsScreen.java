/*
 * Builds and runs a scaled settings menu: a sidebar of sections grouped from the Page enum, a tab
 * strip for sections with several pages, a scrolling list of Widget rows built per page from
 * LookoutConfig, a cross-page search, a drag-to-reorder column editor, a resize grip and a guided
 * tour overlay. build() regenerates the shared `widgets` list from the current page or query, the
 * render method positions and draws those rows each frame, and the input handlers route events in
 * a fixed priority order: tour, grip, scrollbar, reset button, search box, back link, sidebar,
 * tabs, then rows or the column editor. Widget callbacks write straight into the config object
 * returned by game.config(). The close handler commits the accent, marks the what's-new badges as
 * seen when that page was opened, resets the preview mode and saves the config.
 */
package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.Callout;
import fr.elnonia.core.config.CustomPreset;
import fr.elnonia.core.config.Highlight;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.OverlayPreset;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.flagger.Flagger;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.update.WhatsNew;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;
import fr.elnonia.game.gui.Widget;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import unnamed.afi;
import unnamed.avr;
import unnamed.awv;
import unnamed.axu;
import unnamed.zw;
import unnamed.zx;
import unnamed.zy;

/**
 * All navigation state lives on the instance, so a newly constructed screen starts on GENERAL with
 * an empty query, an empty lastInSection map, lastPreset set to "CLEAN" and no tour running.
 */
final class SettingsScreen extends axu {
    /**
     * Each constant has a parent (a subpage reached from inside another page and never listed in
     * the sidebar), a group key (it starts a new sidebar section), or neither (it joins the
     * section before it). Declaration order is sidebar order, so moving a constant moves its entry
     * in the menu and may change which section it falls into.
     */
    private enum Page {
        GENERAL, COMMANDS, PRESETS("overlay"), TAB, COLUMNS, HIGHLIGHT, SESSION, TIMERS, PINNED,
        THREAT("players"), TAGS, FLAGGER, ALERTS("alerts"), NOTIFY, SOUNDS, CHAT, LOOK("style"), LAYOUT,
        CHAT_ALERT(ALERTS), PARTY_ALERT(ALERTS), ALERT_STYLE(ALERTS), PRESET_EDIT(PRESETS),
        WHATS_NEW(GENERAL);

        /**
         * A non-null parent marks a subpage. top() and the breadcrumb header use it, and Escape or
         * the back link opens it.
         */
        final Page parent;
        /**
         * Only the String constructor sets this. sections() reads it to start a new sidebar entry
         * whose label comes from "group." plus this key.
         */
        final String group;
        Page(Page parent) {
            this.parent = parent;
            this.group = null;
        }
        Page() {
            this.parent = null;
            this.group = null;
        }
        Page(String group) {
            this.parent = null;
            this.group = group;
        }

        /**
         * Pages that share a case here share the same value: PRESETS with PRESET_EDIT, CHAT with
         * CHAT_ALERT and LOOK with ALERT_STYLE. Any constant not listed falls through to null.
         */
        zx icon() {
            switch (this) {
                case GENERAL: return stack(zy.ce);
                case COMMANDS: return new zx(afi.bX);
                case PRESETS:
                case PRESET_EDIT: return new zx(afi.X);
                case TAB: return stack(zy.bV);
                case COLUMNS: return stack(zy.bP);
                case HIGHLIGHT: return stack(zy.aT);
                case SESSION: return stack(zy.aS);
                case TIMERS: return stack(zy.bO);
                case PINNED: return stack(zy.ap);
                case THREAT: return stack(zy.u);
                case TAGS: return stack(zy.co);
                case FLAGGER: return new zx(afi.cv);
                case ALERTS: return stack(zy.bH);
                case NOTIFY: return new zx(afi.aF);
                case SOUNDS: return new zx(afi.aN);
                case CHAT:
                case CHAT_ALERT: return stack(zy.bM);
                case PARTY_ALERT: return stack(zy.aZ);
                case LOOK:
                case ALERT_STYLE: return new zx(zy.aW, 1, 13);
                case LAYOUT: return stack(zy.an);
                case WHATS_NEW: return stack(zy.aL);
                default: return null;
            }
        }

        private static zx stack(zw item) {
            return new zx(item);
        }

        /**
         * The key is "page." plus the lower-cased constant name, so CHAT_ALERT looks up
         * "page.chat_alert". Locale.ROOT keeps the lowercasing the same whatever the default
         * locale is; under a Turkish locale a plain toLowerCase would change the letter I.
         */
        String title() {
            return I18n.t("page." + name().toLowerCase(Locale.ROOT));
        }
        /**
         * Subpages map to their parent, so section lookup, tab highlighting and lastInSection
         * treat PRESET_EDIT as PRESETS and ALERT_STYLE as ALERTS. Only one level is resolved,
         * which is enough because no parent constant has a parent of its own.
         */
        Page top() {
            return parent == null ? this : parent;
        }

        /**
         * Keeps top-level pages only, in declaration order, and drops hidden ones. The list is
         * rebuilt on each call, so it reflects GameFlagger.active() at that moment.
         */
        static List<Page> sidebar() {
            List<Page> out = new ArrayList<>();
            for (Page p : values()) {
                if (p.parent == null && p.shown()) out.add(p);
            }
            return out;
        }

        /**
         * FLAGGER is the only page that can be hidden. Its visibility follows GameFlagger.active()
         * live, so the sidebar, search results and the render method's fallback to GENERAL can
         * change between frames.
         */
        boolean shown() {
            return this != FLAGGER || GameFlagger.active();
        }
    }

    /**
     * One sidebar entry. Its pages list, in sidebar order, also supplies the tabs shown above the
     * content when it holds two or more pages.
     */
    private static final class Section {
        final String label;
        final List<Page> pages = new ArrayList<>();
        Section(String label) {
            this.label = label;
        }
    }

    /**
     * Starts a new section at GENERAL, at COMMANDS, at any page with a group and at the first
     * page; every other page joins the current section. With the declared order this gives
     * General, then the overlay group (PRESETS to PINNED), players (THREAT, TAGS, FLAGGER), alerts
     * (ALERTS, NOTIFY, SOUNDS, CHAT) and style (LOOK, LAYOUT). The Commands section is held back
     * and appended last. Labels are translated on every call, so a language switch shows up on the
     * next frame.
     */
    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();
        Section commands = null;
        Section cur = null;
        for (Page p : Page.sidebar()) {
            // COMMANDS forces a new section even though it has no group, so it never merges into
            // the General section before it.
            if (p == Page.GENERAL || p == Page.COMMANDS || p.group != null || cur == null) {
                cur = new Section(p.group != null ? I18n.t("group." + p.group) : p.title());
                // Commands is kept aside rather than added here, so it ends up as the bottom
                // sidebar entry whatever its position in the enum.
                if (p == Page.COMMANDS) commands = cur;
                else out.add(cur);
            }
            cur.pages.add(p);
        }
        if (commands != null) out.add(commands);
        return out;
    }

    /**
     * Rebuilds all sections and returns the one holding the page's top-level page, or null when
     * that page is not in the sidebar, for example FLAGGER while it is hidden. Callers must handle
     * null; open() and tabRects() check for it.
     */
    private static Section sectionOf(Page page) {
        for (Section s : sections()) {
            if (s.pages.contains(page.top())) return s;
        }
        return null;
    }

    /**
     * Maps a section label to the top-level page last opened in it, so a sidebar click returns to
     * that tab. Keys are translated labels, so after a language change the old entries simply stop
     * matching and the section opens on its first page.
     */
    private final Map<String, Page> lastInSection = new HashMap<>();
    /**
     * Height of one sidebar section row; sidebarRows() spaces rows by this plus 2.
     */
    private static final int SECTION_H = 18;
    private static final int TAB_H = 15;

    /**
     * Panel width and maximum height in menu units, before scaling by menuK. layout() may shrink
     * panelH below PANEL_H but never changes the width.
     */
    private static final int PANEL_W = 372;
    private static final int PANEL_H = 284;

    private static final int SIDEBAR_W = 96;
    private static final int TOP_BAR = 26;

    private static final int COLUMN_ROW = 15;

    /**
     * Height of the game-mode row at the top of the column editor; both drawing and hit testing
     * offset the column list by it.
     */
    private static final int MODE_ROW = 20;

    /**
     * Width of the reset-page button in the top-right corner; resetX(), overReset() and the tour's
     * RESET spot all derive from it.
     */
    private static final int RESET_W = 64;

    static final String URCHIN_DISCORD = "https://discord.com/invite/urchin";
    /**
     * Values for the threat preset choice. Only "CUSTOM" makes the threshold sliders appear, after
     * the choice's setter rebuilds the page.
     */
    private static final String[] PRESETS = {"CASUAL", "SWEAT", "CUSTOM"};
    private static final String[] LEVELHEADS = {"BOTH", "RANK", "ELO", "OFF"};
    private static final String[] LEVELHEAD_STYLES = {"BRACKETS", "DOT", "PLAIN"};
    private static final String[] PARTY_ROWS = {"HIGHLIGHT", "HIDE", "NORMAL"};
    private static final String[] CHEST_STYLES = {"ICONS", "LIST"};
    private static final String[] TEAM_HEALTH = {"HEARTS", "NUMBER", "OFF"};
    private static final String[] BED_POS = {"AFTER", "BEFORE"};
    private static final String[] HEIGHT_STYLES = {"ONE_LINE", "TWO_LINES"};
    private static final String[] TEAM_ARMOR = {"LEGS", "BOOTS", "CHEST", "HELMET", "ALL", "OFF"};
    private static final String[] ARMOR_CHECK = {"OFF", "RANKED", "ALL"};
    private static final String[] LAYOUTS = {"TABLE", "CARDS"};
    private static final ThreatLevel[] NICK_LEVELS = {
            ThreatLevel.LOW, ThreatLevel.MEDIUM, ThreatLevel.HIGH, ThreatLevel.EXTREME};
    /**
     * Copies Accent.values() without its last constant, keeping the order. The swatch row
     * therefore offers one fewer entry, and swatch index i maps back to PRESET_ACCENTS[i], which
     * is also that constant's ordinal.
     */
    private static final Accent[] PRESET_ACCENTS =
            Arrays.copyOf(Accent.values(), Accent.values().length - 1);
    /**
     * Both colour arrays are built once at class load and run parallel to their enum order, so a
     * swatch index equals an ordinal; this lets the getters in buildPage return ordinal()
     * directly.
     */
    private static final int[] ACCENT_RGB = rgbOf(PRESET_ACCENTS);
    private static final int[] HIGHLIGHT_RGB = rgbOf(Highlight.values());
    /**
     * Choice values for the team-arrow colour: "TEAM" followed by every Highlight name.
     */
    private static final String[] ARROW_COLORS = arrowColors();

    /**
     * Builds an array one longer than Highlight.values(), with "TEAM" in slot 0 and Highlight i in
     * slot i + 1.
     */
    private static String[] arrowColors() {
        Highlight[] all = Highlight.values();
        String[] out = new String[all.length + 1];
        out[0] = "TEAM";
        for (int i = 0; i < all.length; i++) out[i + 1] = all[i].name();
        return out;
    }

    private static final String[] NAME_COLORS = {"THREAT", "TEAM", "WHITE"};
    /**
     * "auto" comes first, then language codes. Each value is shown through the "lang." key plus
     * the code and is written to config.language unchanged.
     */
    private static final String[] LANGUAGES = {"auto", "en", "fr", "es", "de", "pt", "ko", "ja", "zh"};
    private static final String[] PLACES = {"CHAT", "TOAST", "BOTH", "OFF"};
    private static final String[] NOTIFY_STYLES = {"NORMAL", "COMPACT", "MINIMAL"};
    private static final String[] TIMER_PLACES = {"HUD", "HEADER", "FOOTER"};
    /**
     * Each row is {command, description key, kind}. Kind "name" means the command needs a player
     * argument, so its link passes on text for completion instead of running it. Kind "team" rows
     * are left out unless GameFlagger is active. An empty kind runs the command at once.
     */
    private static final String[][] COMMANDS_LIST = {
            {"/lookout sc", "commands.sc", "name"},
            {"/lookout lb", "commands.lb", ""},
            {"/lookout cheats", "commands.cheats", ""},
            {"/lookout rush", "commands.rush", ""},
            {"/lookout bookmarks", "commands.bookmarks", ""},
            {"/lookout share", "commands.share", ""},
            {"/lookout share month", "commands.share_month", ""},
            {"/lookout reportwho", "commands.reportwho", ""},
            {"/lookout report", "commands.report", "name"},
            {"/lookout tag", "commands.tag", "name"},
            {"/lookout untag", "commands.untag", "name"},
            {"/lookout tags", "commands.tags", ""},
            {"/lookout layout", "commands.layout", ""},
            {"/lookout role", "commands.role", ""},
            {"/lookout link", "commands.link", ""},
            {"/lookout tour", "commands.tour", ""},
            {"/lookout new", "commands.new", ""},
            {"/lookout update", "commands.update", ""},
            {"/lookout discord", "commands.discord", ""},
            {"/lookout debug", "commands.debug", ""},
            {"/lookout finder", "commands.finder", "team"},
            {"/lookout flagger", "commands.flagger", "team"},
    };

    /**
     * Every config read goes through game.config() instead of caching the object, so a config
     * swapped inside game is picked up.
     */
    private final LookoutGame game;

    /**
     * With needsName the command plus one trailing space, for example "/lookout tag ", is handed
     * to a new awv and passed to j.a. Otherwise j.a is called with null before the command text
     * goes to game.onCommand, in that order.
     */
    private void runOrType(String command, boolean needsName) {
        if (needsName) {
            j.a(new awv(command + " "));
        } else {
            j.a((axu) null);
            game.onCommand(command);
        }
    }

    /**
     * Only sets the page and does not build, so the rows still belong to the old page until
     * build() runs, for example from b().
     */
    void openCommands() {
        page = Page.COMMANDS;
    }
    private Page page = Page.GENERAL;

    /**
     * The flattened rows actually drawn and clicked: only rows of expanded parents appear, and
     * notes folded into tooltips are dropped. build() replaces the contents, and the render method
     * sets each row's x, y and w every frame.
     */
    private final List<Widget> widgets = new ArrayList<>();
    /**
     * Vertical offset into the content in menu units. build() sets it to 0, and each frame clamps
     * it to between 0 and contentHeight() minus contentH().
     */
    private int scroll;

    /**
     * Panel height actually used. layout() sets it to the smaller of PANEL_H and m minus 12, so on
     * a short screen the panel keeps a 6-unit margin above and below.
     */
    private int panelH = PANEL_H;
    /**
     * Top-left corner of the panel in menu units. layout() centres it, and the first frame that
     * gets tab-preview bounds may push py further down.
     */
    private int px, py;

    /**
     * Factor the whole menu is scaled by. The render method divides mouse coordinates by it and
     * layout() divides l and m by it, so all panel geometry is in these reduced units.
     */
    private float menuK = 1.0f;

    /**
     * Set once the panel has been placed relative to the tab preview; layout() clears it, so
     * placement is redone after every layout.
     */
    private boolean placed;
    /**
     * The column editor starts on the mode currently being played, or BEDWARS when that is null.
     * game.previewMode is told so the preview matches; m() sets it back to BEDWARS on close.
     */
    SettingsScreen(LookoutGame game) {
        this.game = game;
        GameMode playing = game.playingMode();
        columnsMode = playing != null ? playing : GameMode.BEDWARS;
        game.previewMode(columnsMode);
    }

    /**
     * Start of the 180 ms zoom-in animation in the render method. It is set when the object is
     * built, not when the screen is first drawn.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * A jump requested before the screen is laid out. jumpLater() stores it and b() consumes it
     * once after the first build().
     */
    private Page jumpPage;
    private String jumpRow;

    /**
     * Upper bound for menuK whether it comes from the saved size or from dragging the grip.
     */
    private static final float MAX_K = 1.2f;

    /**
     * Side length of the resize grip; overGrip() uses a square of GRIP + 2 units, inset 4 from the
     * bottom-right corner.
     */
    private static final int GRIP = 9;

    private boolean resizing;

    /**
     * Scale and pointer distance captured when a grip drag starts. The drag sets the new scale to
     * the start scale times the current distance from the panel centre over the starting distance.
     */
    private float resizeStartK;

    private double resizeStartDist;

    private LookoutConfig config() {
        return game.config();
    }

    /**
     * Runs layout before build because the content size depends on panelH. A pending jump is
     * cleared before it is used, so a later b() call does not repeat it; the row key is translated
     * with t() so it matches the translated row labels.
     */
    public void b() {
        layout();
        build();
        if (jumpPage != null) {
            Page target = jumpPage;
            jumpPage = null;
            if (jumpRow != null) jump(target, t(jumpRow));
            else open(target);
        }
    }

    /**
     * Page.valueOf throws IllegalArgumentException for a name that is not a Page constant. rowKey
     * may be null, in which case b() only opens the page. Returns this so callers can chain it.
     */
    SettingsScreen jumpLater(String pageName, String rowKey) {
        jumpPage = Page.valueOf(pageName);
        jumpRow = rowKey;
        return this;
    }

    /**
     * With a saved size (menuSize above 0, in percent), menuK is menuSize / 100 clamped between
     * minK(real) and MAX_K: 150 gives 1.2, and 20 with real 4 gives minK's 0.3125. Otherwise
     * menuScale is used only when it lies strictly between 0 and real, giving wanted / real, for
     * example 2 / 3 = 0.667; any other value gives 1. Dividing l and m by menuK converts them into
     * menu units before the panel is centred.
     */
    private void layout() {
        avr res = new avr(j);
        int real = res.e();
        l = res.a();
        m = res.b();
        int wanted = config().menuScale;
        if (config().menuSize > 0) {
            menuK = Math.max(minK(real), Math.min(MAX_K, config().menuSize / 100f));
        } else {
            menuK = wanted > 0 && wanted < real ? (float) wanted / real : 1.0f;
        }
        l = Math.round(l / menuK);
        m = Math.round(m / menuK);
        panelH = Math.min(PANEL_H, m - 12);
        placed = false;
        px = (l - PANEL_W) / 2;
        py = (m - panelH) / 2;
    }

    /**
     * 1.25 divided by realScale, held within [0.25, 1]: a value of 1 gives 1.0, 2 gives 0.625, 4
     * gives 0.3125 and 6 gives 0.25, because 0.208 is raised to the floor. A realScale of 0 makes
     * the float division infinite, so the outer min returns 1.0.
     */
    private static float minK(int realScale) {
        return Math.min(1.0f, Math.max(0.25f, 1.25f / realScale));
    }

    /**
     * The hit box spans from 13 to 2 units inside the panel's right and bottom edges, slightly
     * larger than the drawn staircase so the small handle is easier to hit.
     */
    private boolean overGrip(int mouseX, int mouseY) {
        return Draw.inside(mouseX, mouseY,
                px + PANEL_W - GRIP - 4, py + panelH - GRIP - 4, GRIP + 2, GRIP + 2);
    }

    /**
     * Multiplies both the mouse position and the panel centre by menuK, so the distance stays
     * comparable while menuK itself changes during the drag. The result is at least 1 because it
     * is used as a divisor when resizing.
     */
    private double realDistance(int mouseX, int mouseY) {
        double cx = (px + PANEL_W / 2.0) * menuK;
        double cy = (py + panelH / 2.0) * menuK;
        return Math.max(1, Math.hypot(mouseX * menuK - cx, mouseY * menuK - cy));
    }

    /**
     * Draws three diagonal staircases of one-unit cells, d + 1 cells each for d = 3, 6 and 9,
     * anchored 4 units inside the bottom-right corner. The colour switches to ACCENT while the
     * grip is hovered or being dragged. Inside the inner loop, j is the loop index and hides the
     * outer j.
     */
    private void drawGrip(int mouseX, int mouseY) {
        int x = px + PANEL_W - 4, y = py + panelH - 4, color = resizing || overGrip(mouseX, mouseY)
                ? Draw.ACCENT : Draw.TRACK;
        for (int i = 0; i < 3; i++) {
            int d = 3 + i * 3;
            for (int j = 0; j <= d; j++) a(x - d + j, y - j, x - d + j + 1, y - j + 1, color);
        }
    }

    /**
     * Resets scroll to 0; callers that must keep the position use rebuildHere(). A non-empty query
     * replaces page content with search results entirely, so the page rows are not built at all
     * while searching.
     */
    private void build() {
        widgets.clear();
        scroll = 0;
        if (searching()) {
            searchResults(widgets);
            return;
        }
        List<Widget> rows = new ArrayList<>();
        buildPage(page, rows);
        flatten(rows, widgets);
    }

    /**
     * A note that directly follows an ordinary row (not a header, not a note) with no tip becomes
     * that row's tooltip instead of a row of its own. For example, "clip.note" after the auto-clip
     * toggle is shown only on hover. Notes after headers or after other notes stay visible.
     * `previous` is local to each recursion level, so a note that follows an expanded row's
     * children attaches to that parent row, not to its last child. Only expanded rows contribute
     * their children.
     */
    private static void flatten(List<Widget> rows, List<Widget> out) {
        Widget previous = null;
        for (Widget w : rows) {
            if (w.isNote() && previous != null && !previous.isHeader()
                    && !previous.isNote() && previous.tip == null) {
                previous.tip = w.label();
                continue;
            }
            out.add(w);
            previous = w;
            if (w.expandable() && w.expanded()) flatten(w.children(), out);
        }
    }

    /**
     * Collects every row and all descendants whether expanded or not, so search can find options
     * that sit inside collapsed groups.
     */
    private static void allRows(List<Widget> rows, List<Widget> out) {
        for (Widget w : rows) {
            out.add(w);
            allRows(w.children(), out);
        }
    }

    /**
     * build() zeroes scroll, so it is restored afterwards. If the content got shorter, the render
     * method clamps the restored value on the next frame.
     */
    private void rebuildHere() {
        int keep = scroll;
        build();
        scroll = keep;
    }

    /**
     * Only appends fresh rows to `out` and reads state; all config writes happen inside the row
     * callbacks when they fire. searchResults() and jump() depend on this, because they call it
     * for pages that are not on screen.
     */
    private void buildPage(Page page, List<Widget> out) {
        LookoutConfig c = config();
        switch (page) {
            case GENERAL:
                out.add(head("head.basics"));
                // After setting the language, the page is rebuilt at once so every label is
                // created again in the new language; that rebuild also resets the scroll position.
                out.add(Widget.choice(t("general.language"), LANGUAGES, () -> c.language,
                        v -> {
                            c.language = v;
                            game.applyLanguage();
                            build();
                        },
                        v -> t("lang." + v)));
                // The menu key row reads through effectiveMenuKey() but writes the raw menuKey
                // field, so what it displays can differ from the stored field.
                out.add(Widget.keyPicker(t("general.menu_key"), c::effectiveMenuKey,
                        v -> c.menuKey = v));
                out.add(Widget.toggle(t("hints.toggle"), () -> c.commandHints,
                        v -> c.commandHints = v));
                out.add(Widget.keyPicker(t("bookmark.key"), () -> c.bookmarkKey,
                        v -> c.bookmarkKey = v));
                out.add(Widget.keyPicker(t("pin.key"), () -> c.pinKillerKey, v -> c.pinKillerKey = v));
                out.add(Widget.toggle(t("clip.toggle"), () -> c.autoClip, v -> c.autoClip = v));
                out.add(Widget.note(t("clip.note")));
                out.add(Widget.toggle(t("replay.toggle"), () -> c.replayTimes,
                        v -> c.replayTimes = v)
                        .with(Widget.note(t("replay.note"))));
                out.add(Widget.toggle(t("gg.toggle"), () -> c.autoGg, v -> c.autoGg = v)
                        .with(Widget.note(t("gg.note")),
                                Widget.textField(t("gg.win"), () -> c.ggWin, 100, v -> {
                                    c.ggWin = v;
                                    return true;
                                }),
                                Widget.textField(t("gg.loss"), () -> c.ggLoss, 100, v -> {
                                    c.ggLoss = v;
                                    return true;
                                })));
                out.add(Widget.toggle(t("gl.toggle"), () -> c.autoGl, v -> c.autoGl = v)
                        .with(Widget.note(t("gl.note")),
                                Widget.textField(t("gl.text"), () -> c.glText, 100, v -> {
                                    c.glText = v;
                                    return true;
                                })));
                out.add(Widget.toggle(t("rejoin.toggle"), () -> c.rejoinOffer,
                        v -> c.rejoinOffer = v)
                        .with(Widget.note(t("rejoin.note"))));
                out.add(Widget.toggle(t("tilt.toggle"), () -> c.tiltWarning,
                        v -> c.tiltWarning = v)
                        .with(Widget.note(t("tilt.note")),
                                Widget.slider(t("tilt.after"), 2, 8, "",
                                        () -> c.tiltAfter, v -> c.tiltAfter = v)));
                out.add(head("head.callouts"));
                out.add(Widget.note(t("callouts.note")));
                // Each callout row's remove action captures its index at build time and rebuilds
                // at once, so indices stay in step with the list after a removal. key("callout:" +
                // index) gives each row a distinct key even when two callouts have the same text.
                for (int i = 0; i < c.callouts.size(); i++) {
                    final int index = i;
                    Callout call = c.callouts.get(i);
                    out.add(Widget.textField(t("callouts.text"), () -> call.text, 60,
                            v -> {
                                call.text = v;
                                return true;
                            })
                            .with(Widget.keyPicker(t("callouts.key"), () -> call.key,
                                            v -> call.key = v),
                                    Widget.action(t("callouts.remove"), t("callouts.remove_button"),
                                            () -> {
                                                c.callouts.remove(index);
                                                build();
                                            }))
                            .key("callout:" + index));
                }
                // The add row is shown only below 12 callouts. A new callout starts with key 0 and
                // the translated default text, and the rebuild makes its row appear.
                if (c.callouts.size() < 12) {
                    out.add(Widget.action(t("callouts.add"), t("callouts.add_button"),
                            () -> {
                                c.callouts.add(new Callout(0, t("callouts.new_text")));
                                build();
                            }));
                }
                out.add(Widget.toggle(t("week.toggle"), () -> c.weeklyRecap,
                        v -> c.weeklyRecap = v));
                out.add(Widget.note(t("week.note")));
                out.add(Widget.toggle(t("history.toggle"), () -> c.gameHistory,
                        v -> c.gameHistory = v));
                out.add(Widget.note(t("history.note")));
                out.add(Widget.toggle(t("milestone.toggle"), () -> c.shareMilestones,
                        v -> c.shareMilestones = v));
                out.add(Widget.note(t("milestone.note")));
                out.add(Widget.toggle(t("general.tab"), () -> c.tabEnabled, v -> c.tabEnabled = v));
                out.add(Widget.action(t("layout.edit"), t("layout.edit_button"),
                        this::openEditor));
                out.add(Widget.toggle(t("general.streamer"), () -> c.streamerMode,
                        v -> c.streamerMode = v)
                        .with(Widget.note(t("general.streamer_note"))));
                out.add(Widget.toggle(t("general.profile_card"), () -> c.profileCard,
                        v -> c.profileCard = v)
                        .with(Widget.note(t("general.profile_card_note"))));
                out.add(head("head.help"));
                out.add(Widget.action(t("general.tutorial"), t("general.tutorial_start"),
                        this::startTutorial));
                out.add(Widget.action(t("general.setup"), t("general.setup_again"),
                        () -> j.a(new WizardScreen(game))));
                out.add(Widget.action(I18n.t("whatsnew.in", "1.0.1"),
                        t("whatsnew.open"), () -> open(Page.WHATS_NEW)));
                out.add(Widget.action(t("general.discord"), t("general.discord_join"),
                        () -> Links.open("https://community.example/invite")));
                out.add(head("head.updates"));
                // The supplier runs on every draw, so the line switches between "up to date" and
                // "update available" as soon as game.newerVersion() changes, without a rebuild.
                out.add(Widget.status(() -> game.newerVersion() == null
                        ? "§7" + I18n.t("general.up_to_date", "1.0.1")
                        : Accent.chat() + I18n.t("update.available_short",
                                game.newerVersion())));
                out.add(Widget.action(t("general.update"), t("general.update_now"),
                        game::startUpdate));
                out.add(Widget.note(t("general.update_note")));
                out.add(Widget.toggle(t("general.count_me"), () -> c.countMe,
                        v -> c.countMe = v)
                        .with(Widget.note(t("general.count_me_note"))));
                out.add(head("head.gameplay"));
                out.add(Widget.toggle(t("general.no_shop_delay"), () -> c.noShopDelay,
                        v -> c.noShopDelay = v)
                        .with(Widget.note(t("general.no_shop_delay_note"))));
                out.add(head("head.reset"));
                // resetAll() only changes config fields, so the accent is passed to game.setAccent
                // and the language is re-applied here, before the page is rebuilt with the reset
                // values.
                out.add(Widget.action(t("general.all"), t("general.reset_all"), () -> {
                    c.resetAll();
                    game.setAccent(Accent.named(c.accent));
                    game.applyLanguage();
                    build();
                }));
                break;
            case COMMANDS:
                out.add(Widget.note(t("commands.note")));
                // The label holds the command, a "<player>" hint only for "name" rows, then a
                // newline and the translated description, with § colour codes. Each lambda
                // captures its own final copies of the command and needsName.
                for (String[] cmd : COMMANDS_LIST) {
                    if (cmd[2].equals("team") && !GameFlagger.active()) continue;
                    final String command = cmd[0];
                    final boolean needsName = cmd[2].equals("name");
                    out.add(Widget.link("§f" + command
                            + (needsName ? " §7<" + t("commands.player") + ">" : "")
                            + "\n§7" + t(cmd[1]), () -> runOrType(command, needsName)));
                }
                break;
            case PRESETS:
                out.add(head("head.yours"));
                // Each saved preset gets two buttons. The first reads "in use" with a check mark
                // while mine.matches(c) is true, and applies the preset otherwise; after applying
                // it signals game.tabChanged() and rebuilds. The second opens the editor for that
                // index.
                for (int i = 0; i < c.customPresets.size(); i++) {
                    final int index = i;
                    CustomPreset mine = c.customPresets.get(i);
                    out.add(Widget.twoButtons(mine.name,
                            () -> mine.matches(c) ? "§a✔ " + t("presets.in_use") :
                                    t("presets.apply"),
                            () -> {
                                mine.apply(c);
                                game.tabChanged();
                                build();
                            },
                            t("presets.edit"), () -> editPreset(index)));
                }
                // New presets are capped at 10. addPreset returns a negative index on failure, and
                // then nothing opens. On success the editor is opened and its first row, the name
                // field, is focused; the name field is first because PRESET_EDIT adds it before
                // anything else and flatten() keeps it.
                if (c.customPresets.size() < 10) {
                    out.add(Widget.action(t("presets.new"), t("presets.save"), () -> {
                        int index = c.addPreset(t("presets.base_name"));
                        if (index >= 0) {
                            editPreset(index);
                            if (!widgets.isEmpty()) widgets.get(0).focus();
                        }
                    }));
                } else {
                    out.add(Widget.note(I18n.t("presets.full", 10)));
                }
                if (c.customPresets.isEmpty()) {
                    out.add(Widget.note(t("presets.yours_note")));
                }
                out.add(Widget.action(t("profile.import"), t("profile.import_button"),
                        () -> j.a(new awv("/lookout profile import "))));
                out.add(head("head.builtin"));
                // Built-in preset rows pass an empty button text and then replace it through
                // withButton with a live in-use or apply label, evaluated on every draw.
                for (OverlayPreset preset : OverlayPreset.values()) {
                    out.add(Widget.action(t("preset_o." + preset.name()), "", () -> {
                                preset.apply(c);
                                game.tabChanged();
                                build();
                            }).withButton(() -> preset.matches(c) ? "§a✔ "
                                    + t("presets.in_use") : t("presets.apply")));
                }
                out.add(Widget.note(t("presets.note")));
                break;
            case PRESET_EDIT:
                // The index can become stale, for example after a delete, so the page then shows
                // only a "gone" note and none of the editing rows.
                if (editing < 0 || editing >= c.customPresets.size()) {
                    out.add(Widget.note(t("presets.gone")));
                    break;
                }
                {
                    final int index = editing;
                    CustomPreset mine = c.customPresets.get(index);
                    out.add(Widget.textField(t("presets.name"), () -> mine.name, 20,
                            v -> c.renamePreset(index, v)));
                    out.add(Widget.action(t("presets.use"), "", () -> {
                                mine.apply(c);
                                game.tabChanged();
                            }).withButton(() -> mine.matches(c) ? "§a✔ "
                                    + t("presets.in_use") : t("presets.apply")));
                    // savedAt makes the button read "saved" for 1500 ms after an update. The
                    // session reset button on the SESSION page uses the same field, but only one
                    // of the two pages is built at a time.
                    out.add(Widget.action(t("presets.update"), "", () -> {
                                c.updatePreset(index);
                                savedAt = System.currentTimeMillis();
                            }).withButton(() -> System.currentTimeMillis() - savedAt < 1500
                                    ? "§a✔ " + t("presets.saved")
                                    : t("presets.save")));
                    out.add(Widget.note(t("presets.update_note")));

                    // Both automatic-preset toggles store this preset's name, compared
                    // case-insensitively. Only one name fits in each field, so switching it on
                    // here switches it off for any other preset; switching it off writes ""
                    // whether or not this preset held the field.
                    out.add(Widget.toggle(t("presets.auto_hypixel"),
                            () -> mine.name.equalsIgnoreCase(c.presetHypixel),
                            v -> c.presetHypixel = v ? mine.name : ""));
                    out.add(Widget.toggle(t("presets.auto_ranked"),
                            () -> mine.name.equalsIgnoreCase(c.presetRanked),
                            v -> c.presetRanked = v ? mine.name : ""));
                    out.add(Widget.note(t("presets.auto_note")));
                    // The share command counts presets from 1, so list index 0 is sent as 1.
                    out.add(Widget.action(t("profile.share"), t("profile.share_button"), () -> {
                        j.a((axu) null);
                        game.onCommand("/lookout profile share " + (index + 1));
                    }));
                    // Deleting takes two clicks. The first arms the button for 3000 ms and turns
                    // it red. A second click within that window deletes the preset, sets editing
                    // back to -1 and returns to PRESETS; after the window, a click only arms it
                    // again. editPreset() clears the arming, so it never carries over to another
                    // preset.
                    out.add(Widget.action(t("presets.delete"), "", () -> {
                                if (System.currentTimeMillis() - deleteArmedAt < 3000) {
                                    c.deletePreset(index);
                                    editing = -1;
                                    open(Page.PRESETS);
                                } else deleteArmedAt = System.currentTimeMillis();
                            }).withButton(() -> System.currentTimeMillis() - deleteArmedAt < 3000
                                    ? "§c" + t("presets.sure") : t("presets.delete_button")));
                    out.add(Widget.note(t("presets.keeps")));
                }
                break;
            case TAB:
                out.add(head("head.layout"));
                out.add(Widget.choice(t("tab.layout"), LAYOUTS, () -> c.tabLayout,
                        v -> c.tabLayout = v, v -> t("layout." + v)));
                // The choice values are Booleans: false is shown as the hold mode and true as the
                // toggle mode.
                out.add(Widget.choice(t("tab.key_mode"), new Boolean[] {false, true},
                        () -> c.tabToggle, v -> c.tabToggle = v,
                        v -> t(v ? "tab_mode.TOGGLE" : "tab_mode.HOLD")));
                out.add(Widget.choice(t("tab.sort"), TabModel.Sort.values(),
                        () -> c.sort, v -> c.sort = v, SettingsScreen::sortName));
                out.add(head("head.show"));
                out.add(Widget.toggle(t("tab.threat_line"), () -> c.showThreat, v -> c.showThreat = v));
                out.add(Widget.toggle(t("tab.heads"), () -> c.showHeads, v -> c.showHeads = v));
                out.add(Widget.toggle(t("tab.ranks"), () -> c.tabRanks, v -> c.tabRanks = v));
                out.add(Widget.toggle(t("tab.stripes"), () -> c.rowStripes, v -> c.rowStripes = v));
                // The value is also copied to the static LobbyReader.hideNpcs, a second copy that
                // has to be kept in step with the config field.
                out.add(Widget.toggle(t("tab.hide_npcs"), () -> c.hideNpcs, v -> {
                    c.hideNpcs = v;
                    LobbyReader.hideNpcs = v;
                }));
                // tabAnimation is a nullable Boolean. While it is null, the row shows
                // game.onFabric() as its state; the first toggle stores an explicit value.
                out.add(Widget.toggle(t("tab.animation"),
                        () -> c.tabAnimation != null ? c.tabAnimation : game.onFabric(), v -> c.tabAnimation = v));
                out.add(Widget.toggle(t("tab.header"), () -> c.tabHeader, v -> c.tabHeader = v));
                out.add(Widget.toggle(t("tab.footer"), () -> c.tabFooter, v -> c.tabFooter = v));
                out.add(Widget.note(t("tab.header_note")));
                out.add(head("head.party"));
                out.add(Widget.choice(t("tab.party"), PARTY_ROWS,
                        () -> c.partyRows, v -> c.partyRows = v, v -> t("party_rows." + v)));
                out.add(head("head.users"));
                out.add(Widget.toggle(t("tab.user_marks"), () -> c.userMarks, v -> {
                    c.userMarks = v;
                    game.tabChanged();
                }));
                out.add(head("head.compmc"));
                // Changing the chat tag calls game.refreshChatTags() right after the field is
                // written.
                out.add(Widget.choice(t("tab.chat_elo"), new String[] {"ELO", "RANK_ELO", "OFF"},
                        () -> c.chatTag,
                        v -> {
                            c.chatTag = v;
                            game.refreshChatTags();
                        },
                        v -> t("chat_tag." + v)));
                out.add(Widget.choice(t("tab.levelhead"), LookoutConfig.LEVELHEAD_FORMATS,
                        () -> c.levelheadFormat, v -> c.levelheadFormat = v,
                        v -> t("levelhead_format." + v))
                        .with(Widget.choice(t("tab.levelhead_pos"), new String[] {"RIGHT", "ABOVE"},
                                () -> c.levelheadPos,
                                v -> c.levelheadPos = v,
                                v -> t("levelhead_pos." + v)),
                                Widget.slider(t("tab.levelhead_size"), LookoutConfig.HUD_SCALE.min,
                                        LookoutConfig.HUD_SCALE.max, "%",
                                        () -> c.levelheadScale,
                                        v -> c.levelheadScale = v),
                                Widget.slider(t("tab.levelhead_bg"), LookoutConfig.OPACITY.min,
                                        LookoutConfig.OPACITY.max, "%",
                                        () -> c.levelheadBg,
                                        v -> c.levelheadBg = v)));
                break;
            case HIGHLIGHT:
                out.add(Widget.note(t("highlight.note")));
                out.add(head("head.you"));
                // The selected swatch is the ordinal of Highlight.named(stored name, fallback), so
                // an unknown or empty name shows the fallback colour (YELLOW here, AQUA and GREEN
                // below). Choosing swatch i stores the name of Highlight i, which matches
                // HIGHLIGHT_RGB because both follow ordinal order.
                out.add(Widget.toggle(t("tab.highlight_self"), () -> c.highlightSelf,
                        v -> c.highlightSelf = v)
                        .with(Widget.swatches(t("tab.highlight_self_color"), HIGHLIGHT_RGB,
                                () -> Highlight.named(c.highlightSelfColor,
                                        Highlight.YELLOW).ordinal(),
                                i -> c.highlightSelfColor = Highlight.values()[i].name())));
                out.add(head("head.teammates"));
                out.add(Widget.toggle(t("tab.highlight_team"), () -> c.highlightTeam,
                        v -> c.highlightTeam = v)
                        .with(Widget.swatches(t("tab.highlight_team_color"), HIGHLIGHT_RGB,
                                () -> Highlight.named(c.highlightTeamColor,
                                        Highlight.AQUA).ordinal(),
                                i -> c.highlightTeamColor = Highlight.values()[i].name())));
                // The arrow colour choice gives "TEAM" its own label key; every other value is a
                // Highlight name shown through "color." plus that name.
                out.add(Widget.toggle(t("tab.team_arrow"), () -> c.teamArrow,
                        v -> c.teamArrow = v)
                        .with(Widget.choice(t("tab.team_arrow_color"), ARROW_COLORS,
                                () -> c.teamArrowColor,
                                v -> c.teamArrowColor = v,
                                v -> "TEAM".equals(v) ? t("team_arrow_color.TEAM")
                                        : t("color." + v)),
                                Widget.slider(t("tab.team_arrow_size"), 60, 140, "%",
                                        () -> c.teamArrowSize, v -> c.teamArrowSize = v),
                                Widget.slider(t("tab.team_arrow_thickness"), 1, 5, " px",
                                        () -> c.teamArrowThickness,
                                        v -> c.teamArrowThickness = v),
                                Widget.toggle(t("tab.team_arrow_outline"), () -> c.teamArrowOutline,
                                        v -> c.teamArrowOutline = v)));
                out.add(head("head.party"));
                out.add(Widget.toggle(t("tab.highlight_party"), () -> c.highlightParty,
                        v -> c.highlightParty = v)
                        .with(Widget.swatches(t("tab.highlight_party_color"), HIGHLIGHT_RGB,
                                () -> Highlight.named(c.highlightPartyColor,
                                        Highlight.GREEN).ordinal(),
                                i -> c.highlightPartyColor =
                                        Highlight.values()[i].name())));
                out.add(head("head.strength"));
                out.add(Widget.slider(t("tab.highlight_opacity"), LookoutConfig.HIGHLIGHT_OPACITY.min,
                        LookoutConfig.HIGHLIGHT_OPACITY.max, "%",
                        () -> c.highlightOpacity, v -> c.highlightOpacity = v));
                break;
            case SESSION:
                out.add(Widget.note(t("session.note")));
                out.add(Widget.toggle(t("general.session"), () -> c.sessionHud,
                        v -> c.sessionHud = v)
                        .with(Widget.toggle(t("session.month_toggle"), () -> c.monthlyStats,
                                        v -> c.monthlyStats = v),
                                Widget.toggle(t("session.ping_toggle"), () -> c.showPing,
                                        v -> c.showPing = v),
                                Widget.toggle(t("session.ping_panel"), () -> c.pingPanel,
                                        v -> c.pingPanel = v),
                                Widget.toggle(t("ping.share"), () -> c.sharePing, v -> {
                                    c.sharePing = v;
                                    if (!v) game.stopSharingPing();
                                }),
                                Widget.note(t("ping.share_note")),
                                fontChoice("session"),
                                fontChoiceNamed(t("session.ping_panel"), "ping")));
                out.add(Widget.action(t("session.reset_now"),
                        t("session.reset_button"), () -> {
                            game.resetSession();
                            savedAt = System.currentTimeMillis();
                        })
                        .withButton(() -> System.currentTimeMillis() - savedAt < 1500
                                ? "§a✔" : t("session.reset_button")));
                out.add(Widget.action(t("session.pause"), "",
                        game::toggleSessionPause)
                        .withButton(() -> game.sessionPaused()
                                ? t("session.resume_button")
                                : t("session.pause_button")));
                out.add(Widget.toggle(t("session.auto"), () -> c.autoSession,
                        v -> c.autoSession = v));
                out.add(Widget.toggle(t("session.per_mode"), () -> c.perModeSession,
                        v -> c.perModeSession = v));
                out.add(Widget.keyPicker(t("session.reset_key"), () -> c.sessionResetKey,
                        v -> c.sessionResetKey = v));
                out.add(head("head.look"));
                out.add(Widget.slider(t("look.hud_bg"), LookoutConfig.OPACITY.min,
                        LookoutConfig.OPACITY.max, "%", () -> c.hudOpacity, v -> c.hudOpacity = v));
                out.add(Widget.slider(t("session.corners"), LookoutConfig.CORNER_RADIUS.min,
                        LookoutConfig.CORNER_RADIUS.max, " px",
                        () -> c.hudCornerRadius, v -> c.hudCornerRadius = v));
                out.add(head("head.size_place"));
                out.add(Widget.slider(t("layout.hud_size"), LookoutConfig.HUD_SCALE.min,
                        LookoutConfig.HUD_SCALE.max, "%",
                        () -> c.hudScale, v -> c.hudScale = v));
                out.add(Widget.action(t("layout.move"),
                        t("layout.place"), this::openEditor));
                break;
            case TIMERS:
                out.add(Widget.note(t("timers.note")));
                out.add(Widget.toggle(t("timers.on"), () -> c.timers, v -> c.timers = v));
                out.add(Widget.toggle(t("timers.diamond"), () -> c.timerDiamond,
                        v -> c.timerDiamond = v));
                out.add(Widget.toggle(t("timers.emerald"), () -> c.timerEmerald,
                        v -> c.timerEmerald = v));
                out.add(Widget.toggle(t("timers.names"), () -> c.timerNames,
                        v -> c.timerNames = v));
                out.add(Widget.toggle(t("timers.count"), () -> c.timerCount,
                        v -> c.timerCount = v));
                out.add(head("timers.events_head"));
                out.add(Widget.toggle(t("timers.diamond_up"), () -> c.timerDiamondUp,
                        v -> c.timerDiamondUp = v));
                out.add(Widget.toggle(t("timers.emerald_up"), () -> c.timerEmeraldUp,
                        v -> c.timerEmeraldUp = v));
                out.add(Widget.toggle(t("timers.bed_gone"), () -> c.timerBedGone,
                        v -> c.timerBedGone = v));
                out.add(Widget.toggle(t("timers.sudden"), () -> c.timerSudden,
                        v -> c.timerSudden = v));
                out.add(Widget.toggle(t("timers.border"), () -> c.timerBorder,
                        v -> c.timerBorder = v));
                out.add(Widget.choice(t("timers.place"), TIMER_PLACES, () -> c.timersPlace,
                        v -> c.timersPlace = v, v -> t("timers.place." + v)));
                out.add(Widget.slider(t("timers.opacity"), 0, 100, "%",
                        () -> c.timersOpacity, v -> c.timersOpacity = v));
                out.add(fontChoice("timers"));
                out.add(Widget.action(t("layout.move"), t("layout.edit_button"),
                        this::openEditor));
                break;
            case PINNED:
                out.add(Widget.note(t("pin.note")));
                if (c.pins.isEmpty()) {
                    out.add(Widget.status(() -> "§7" + t("pin.none")));
                }
                for (String pinnedName : new ArrayList<>(c.pins)) {
                    out.add(Widget.action("§f" + pinnedName, t("pin.unpin_button"), () -> {
                        game.unpin(pinnedName);
                        build();
                    }));
                }
                out.add(head("head.look"));
                out.add(Widget.slider(t("pin.opacity"), 0, 100, "%",
                        () -> c.pinOpacity, v -> c.pinOpacity = v));
                out.add(fontChoice("pinned"));
                out.add(Widget.slider(t("pin.size"), LookoutConfig.HUD_SCALE.min,
                        LookoutConfig.HUD_SCALE.max, "%",
                        () -> c.pinScale, v -> c.pinScale = v));
                out.add(Widget.toggle(t("pin.head"), () -> c.pinHead, v -> c.pinHead = v));
                out.add(head("head.show"));
                out.add(Widget.toggle(t("column.STAR"), () -> c.pinStar, v -> c.pinStar = v));
                out.add(Widget.toggle(Column.FKDR.label(), () -> c.pinFkdr, v -> c.pinFkdr = v));
                out.add(Widget.toggle(Column.WLR.label(), () -> c.pinWlr, v -> c.pinWlr = v));
                out.add(Widget.toggle(t("column_label.WS"), () -> c.pinWs, v -> c.pinWs = v));
                out.add(Widget.toggle(t("column_label.FINALS"), () -> c.pinFinals,
                        v -> c.pinFinals = v));
                out.add(Widget.toggle(Column.BBLR.label(), () -> c.pinBblr, v -> c.pinBblr = v));
                out.add(Widget.toggle(t("pin.ranked"), () -> c.pinRanked, v -> c.pinRanked = v));
                out.add(Widget.action(t("layout.move"), t("layout.edit_button"),
                        this::openEditor));
                break;
            case THREAT:
                // Rebuilds after the change, because the custom threshold sliders below exist only
                // while the preset is "CUSTOM".
                out.add(Widget.choice(t("general.threat_preset"), PRESETS, () -> c.threatPreset,
                        v -> {
                            c.threatPreset = v;
                            build();
                        },
                        v -> t("preset." + v.toLowerCase(Locale.ROOT))));
                // Each nick level is labelled with a § colour prefix taken from the level's
                // colorCode, followed by its translated name.
                out.add(Widget.choice(t("threat.nick_level"), NICK_LEVELS,
                        () -> c.nickLevel, v -> c.nickLevel = v,
                        v -> "§" + v.colorCode + t("threat." + v.name())));
                if ("CUSTOM".equals(c.threatPreset)) {
                    out.add(Widget.note(t("threat.index_note")));
                    // These three sliders pass "00" as the suffix, so a stored value of 12 is
                    // displayed as "1200".
                    out.add(Widget.slider(t("threat.t1"), LookoutConfig.CUSTOM_T1.min,
                            LookoutConfig.CUSTOM_T1.max, "00",
                            () -> c.customT1, v -> c.customT1 = v));
                    out.add(Widget.slider(t("threat.t2"), LookoutConfig.CUSTOM_T2.min,
                            LookoutConfig.CUSTOM_T2.max, "00",
                            () -> c.customT2, v -> c.customT2 = v));
                    out.add(Widget.slider(t("threat.t3"), LookoutConfig.CUSTOM_T3.min,
                            LookoutConfig.CUSTOM_T3.max, "00",
                            () -> c.customT3, v -> c.customT3 = v));
                    out.add(Widget.slider(t("threat.wlr_bump"), LookoutConfig.CUSTOM_WLR.min,
                            LookoutConfig.CUSTOM_WLR.max, "",
                            () -> c.customWlrBump, v -> c.customWlrBump = v));
                    out.add(Widget.slider(t("threat.ws_bump"), LookoutConfig.CUSTOM_WS.min,
                            LookoutConfig.CUSTOM_WS.max, "",
                            () -> c.customWinstreakBump, v -> c.customWinstreakBump = v));
                }
                break;
            case TAGS:
                out.add(head("keys.urchin.title"));
                // The status text comes from urchinStatus() on every draw, so it follows key
                // submissions and provider state without a rebuild.
                out.add(Widget.status(() -> t("keys.status") + "  " + urchinStatus()));

                out.add(Widget.action(t("keys.urchin.step1"), t("keys.urchin.discord"),
                        () -> Links.open(URCHIN_DISCORD)));
                out.add(Widget.note(t("keys.urchin.step2")));
                out.add(Widget.note(t("keys.urchin.step3")));
                // The field shows a masked form of the stored key. On submit, setKey's result sets
                // keyMessage to "" on success or to the invalid-key text on failure;
                // urchinStatus() shows a non-empty keyMessage before anything else.
                out.add(Widget.secretField(t("keys.urchin.field"),
                        () -> ProviderKeys.masked(game.keys().get(ProviderKeys.Provider.URCHIN)),
                        t("keys.paste_hint"),
                        v -> keyMessage = game.setKey(ProviderKeys.Provider.URCHIN, v) ? "" : t("keys.invalid")));
                // After the flag is flipped, the key already stored is passed to game.setKey again
                // unchanged.
                out.add(Widget.toggle(t("keys.urchin.enabled"), () -> c.urchinEnabled,
                        v -> {
                            c.urchinEnabled = v;
                            game.setKey(ProviderKeys.Provider.URCHIN, game.keys().get(ProviderKeys.Provider.URCHIN));
                        }));
                // Removing passes "" as the new key; urchinStatus() then reports that no key is
                // set.
                out.add(Widget.action(t("keys.remove"), t("keys.remove_button"),
                        () -> game.setKey(ProviderKeys.Provider.URCHIN, "")));
                out.add(Widget.note(t("keys.privacy")));
                out.add(head("head.own_tags"));
                out.add(Widget.note(t("tags.own1")));
                out.add(Widget.note(t("tags.own2")));
                out.add(Widget.note(t("tags.own3")));
                break;
            case FLAGGER:
                out.add(Widget.note(t("flagger.beta")));
                out.add(Widget.toggle(t("flagger.on"), () -> c.flagger, v -> c.flagger = v)
                        .with(Widget.toggle(t("flagger.chat"), () -> c.flaggerChat,
                                        v -> c.flaggerChat = v),
                                Widget.note(t("flagger.note2"))));
                out.add(head("head.checks"));
                // The regex removes one trailing parenthesised part together with the spaces
                // around it, so a text "Foo bar (xyz)" is shown as "Foo bar"; a parenthesis in the
                // middle of the text stays.
                for (String check : new String[] {"NOSLOW", "SCAFFOLD", "TOWER", "EAGLE"}) {
                    out.add(Widget.paragraph("§f" + t("flagger.short." + check) + "§7: "
                            + t("flagger." + check).replaceAll("\\s*\\([^)]*\\)\\s*$", "")));
                }
                out.add(head("head.report"));
                out.add(Widget.action(t("finder.title"), t("finder.open"),
                        () -> j.a(new CheaterFinderScreen(game)))
                        .with(Widget.note(t("finder.note"))));
                // The test section and the list of experimental checks appear only when
                // GameFlagger.testAllowed() is true. Only checks whose experimental flag is set
                // are listed.
                if (GameFlagger.testAllowed()) {
                    out.add(head("head.test"));
                    out.add(Widget.toggle(t("flagger.test"), () -> c.flaggerTest,
                            v -> c.flaggerTest = v)
                            .with(Widget.note(t("flagger.test_note1")),
                                    Widget.note(t("flagger.test_note2"))));
                    for (Flagger.Check check : Flagger.Check.values()) {
                        if (check.experimental) {
                            out.add(Widget.paragraph("§f"
                                    + t("flagger.short." + check.name())
                                    + "§7: " + t("flagger." + check.name())
                                    .replaceAll("\\s*\\([^)]*\\)\\s*$", "")));
                        }
                    }
                }
                break;
            case ALERTS:
                out.add(head("head.chat_alert"));
                // The chat-alert toggle carries a child action that opens the CHAT_ALERT subpage,
                // so the breadcrumb and Escape lead back to ALERTS.
                out.add(Widget.toggle(t("alerts.chat"), () -> c.chatAlerts,
                        v -> c.chatAlerts = v)
                        .with(Widget.action(t("alerts.what_shows"),
                                t("alerts.customize"), () -> open(Page.CHAT_ALERT))));
                out.add(head("head.party_alert"));
                out.add(Widget.toggle(t("alerts.party"), () -> c.partyAlert,
                        v -> c.partyAlert = v)
                        .with(Widget.action(t("alerts.what_sends"),
                                t("alerts.customize"), () -> open(Page.PARTY_ALERT))));
                out.add(head("head.both"));
                out.add(Widget.action(t("alerts.style"), t("alerts.customize"),
                        () -> open(Page.ALERT_STYLE)));
                out.add(head("head.game_start"));
                out.add(Widget.slider(t("alerts.delay"), LookoutConfig.ALERT_DELAY.min,
                        LookoutConfig.ALERT_DELAY.max, " s", () -> c.alertDelay, v -> c.alertDelay = v));
                out.add(Widget.toggle(t("alerts.party_join"), () -> c.partyJoinAlert,
                        v -> c.partyJoinAlert = v));
                out.add(Widget.toggle(t("alert.danger_toggle"), () -> c.dangerTeams,
                        v -> c.dangerTeams = v));
                out.add(Widget.toggle(t("killfeed.toggle"), () -> c.killFeed,
                        v -> c.killFeed = v));
                out.add(Widget.toggle(t("death.toggle"), () -> c.deathRecap,
                        v -> c.deathRecap = v));
                out.add(Widget.toggle(t("gamecard.toggle"), () -> c.gameCard,
                        v -> c.gameCard = v));
                out.add(Widget.toggle(t("rush.toggle"), () -> c.rushPlanner,
                        v -> c.rushPlanner = v));
                out.add(Widget.toggle(t("team.mates_toggle"), () -> c.teammateStats,
                        v -> c.teammateStats = v));
                out.add(Widget.toggle(t("gen.toggle"), () -> c.genSplit,
                        v -> c.genSplit = v));
                out.add(Widget.toggle(t("smurf.toggle"), () -> c.smurfHint,
                        v -> c.smurfHint = v));
                out.add(Widget.note(t("smurf.note")));
                out.add(Widget.toggle(t("community.toggle"), () -> c.communityHint,
                        v -> c.communityHint = v));
                out.add(Widget.note(t("community.note")));
                out.add(Widget.toggle(t("party.sync_toggle"), () -> c.partySync,
                        v -> c.partySync = v));
                out.add(Widget.toggle(t("party.panel_toggle"), () -> c.partyPanel,
                        v -> c.partyPanel = v)
                        .with(fontChoice("party"),
                                bgSlider("party")));
                out.add(head("head.game_panels"));
                out.add(Widget.toggle(t("beds.toggle"), () -> c.tabBeds,
                        v -> c.tabBeds = v).icon(zy.ba)
                        .with(Widget.choice(t("beds.where"), BED_POS,
                                () -> c.tabBedsPos, v -> c.tabBedsPos = v,
                                v -> t("beds.where." + v))));
                out.add(Widget.toggle(t("upgrades.toggle"), () -> c.upgradesPanel,
                        v -> c.upgradesPanel = v).icon(afi.bY)
                        .with(fontChoice("upgrades"),
                                bgSlider("upgrades")));
                out.add(Widget.toggle(t("healthdiff.toggle"), () -> c.healthDiff,
                        v -> c.healthDiff = v).icon(zy.ao));
                out.add(Widget.note(t("healthdiff.note")));
                out.add(Widget.toggle(t("height.toggle"), () -> c.heightPanel,
                        v -> c.heightPanel = v).icon(afi.au)
                        .with(Widget.textField(t("height.label"),
                                        () -> c.heightLabel.isEmpty() ? t("height.label_default")
                                                : c.heightLabel, 24, v -> {
                                    // Control characters and § are removed and the result trimmed.
                                    // Text equal to the translated default is stored as "", which
                                    // the getter turns back into the default of the current
                                    // language.
                                    String s = v.replaceAll("[\\p{Cntrl}§]", "").trim();
                                    c.heightLabel = s.equals(t("height.label_default")) ? "" : s;
                                    return true;
                                }),
                                Widget.choice(t("height.style"), HEIGHT_STYLES,
                                        () -> c.heightStyle, v -> c.heightStyle = v,
                                        v -> t("height.style." + v)),
                                Widget.toggle(t("height.icon"), () -> c.heightIcon,
                                        v -> c.heightIcon = v),
                                fontChoice("height"),
                                bgSlider("height"),
                                Widget.toggle(t("height.share"), () -> c.heightShare,
                                        v -> c.heightShare = v),
                                Widget.toggle(t("height.overlay"), () -> c.heightOverlay,
                                        v -> c.heightOverlay = v),
                                Widget.swatches(t("height.overlay_color"), GamePanels.HEIGHT_RGB,
                                        () -> c.heightOverlayColor,
                                        v -> c.heightOverlayColor = v),
                                Widget.slider(t("height.overlay_opacity"), 10, 90, "%",
                                        () -> c.heightOverlayOpacity,
                                        v -> c.heightOverlayOpacity = v),
                                Widget.note(t("height.note"))));
                // baseColor holds "TEAM", "ACCENT" or a single digit 0 to 7 for a picked swatch. A
                // digit is shown in the choice as "PICK" (for example "3" shows PICK with swatch 3
                // selected). Choosing PICK keeps an existing digit or starts at "0", and the
                // swatch getter returns -1 when no digit is stored.
                out.add(Widget.toggle(t("base.toggle"), () -> c.basePanel,
                        v -> c.basePanel = v).icon(zy.aQ)
                        .with(Widget.choice(t("base.color"), BASE_COLORS,
                                        () -> c.baseColor.matches("[0-7]") ? "PICK"
                                                : c.baseColor,
                                        v -> c.baseColor = "PICK".equals(v)
                                                ? (c.baseColor.matches("[0-7]") ? c.baseColor : "0") : v,
                                        v -> t("base.color." + v)),
                                Widget.swatches(t("base.color_pick"), GamePanels.OVERLAY_RGB,
                                        () -> c.baseColor.matches("[0-7]")
                                                ? c.baseColor.charAt(0) - '0' : -1,
                                        i -> c.baseColor = String.valueOf(i)),
                                fontChoice("base"),
                                bgSlider("base")));
                out.add(Widget.toggle(t("chest.ender_toggle"), () -> c.enderShown,
                        v -> c.enderShown = v).icon(afi.bQ)
                        .with(Widget.choice(t("chest.style"), CHEST_STYLES,
                                        () -> c.enderStyle, v -> c.enderStyle = v,
                                        v -> t("chest.style." + v)),
                                Widget.slider(t("chest.columns"), LookoutConfig.CHEST_COLUMNS.min,
                                        LookoutConfig.CHEST_COLUMNS.max, "",
                                        () -> c.enderColumns,
                                        v -> c.enderColumns = v),
                                Widget.toggle(t("chest.title_toggle"), () -> c.enderTitle,
                                        v -> c.enderTitle = v),
                                Widget.toggle(t("chest.hide_empty"), () -> c.enderHideEmpty,
                                        v -> c.enderHideEmpty = v),
                                fontChoice("ender"),
                                bgSlider("ender")));
                out.add(Widget.toggle(t("chest.team_toggle"), () -> c.teamChestShown,
                        v -> c.teamChestShown = v).icon(afi.ae)
                        .with(Widget.choice(t("chest.style"), CHEST_STYLES,
                                        () -> c.teamChestStyle,
                                        v -> c.teamChestStyle = v,
                                        v -> t("chest.style." + v)),
                                Widget.slider(t("chest.columns"), LookoutConfig.CHEST_COLUMNS.min,
                                        LookoutConfig.CHEST_COLUMNS.max, "",
                                        () -> c.teamChestColumns,
                                        v -> c.teamChestColumns = v),
                                Widget.toggle(t("chest.title_toggle"), () -> c.teamChestTitle,
                                        v -> c.teamChestTitle = v),
                                Widget.toggle(t("chest.hide_empty"), () -> c.teamChestHideEmpty,
                                        v -> c.teamChestHideEmpty = v),
                                fontChoice("team_chest"),
                                bgSlider("team_chest")));
                out.add(Widget.note(t("chest.note")));
                out.add(Widget.toggle(t("session.stars_toggle"), () -> c.sessionStars,
                        v -> c.sessionStars = v).icon(zy.bZ));
                out.add(Widget.toggle(t("tab.new_stars"), () -> c.tabNewStars,
                        v -> c.tabNewStars = v).icon(zy.bK));
                out.add(Widget.toggle(t("team.toggle"), () -> c.teamPanel,
                        v -> c.teamPanel = v).icon(new zx(zy.bX, 1, 3))
                        .with(Widget.toggle(t("team.heads"), () -> c.teamHeads,
                                        v -> c.teamHeads = v),
                                Widget.choice(t("team.health"), TEAM_HEALTH,
                                        () -> c.teamHealth, v -> c.teamHealth = v,
                                        v -> t("team.health." + v)),
                                Widget.toggle(t("team.armor.HELMET"), () -> Boolean.TRUE.equals(c.teamShowHelmet),
                                        v -> c.teamShowHelmet = v).icon(zy.Y),
                                Widget.toggle(t("team.armor.CHEST"), () -> Boolean.TRUE.equals(c.teamShowChest),
                                        v -> c.teamShowChest = v).icon(zy.Z),
                                Widget.toggle(t("team.armor.LEGS"), () -> Boolean.TRUE.equals(c.teamShowLegs),
                                        v -> c.teamShowLegs = v).icon(zy.aa),
                                Widget.toggle(t("team.armor.BOOTS"), () -> Boolean.TRUE.equals(c.teamShowBoots),
                                        v -> c.teamShowBoots = v).icon(zy.ab),
                                Widget.toggle(t("team.held"), () -> c.teamHeld,
                                        v -> c.teamHeld = v),
                                Widget.choice(t("team.armor_tier"), ARMOR_CHECK,
                                        () -> c.teamArmorCheck, v -> c.teamArmorCheck = v,
                                        v -> t("team.armor_check." + v)),
                                Widget.toggle(t("team.iron_alert"), () -> c.teamIronAlert,
                                        v -> c.teamIronAlert = v),
                                Widget.toggle(t("team.distance"), () -> c.teamDistance,
                                        v -> c.teamDistance = v),
                                Widget.toggle(t("team.self"), () -> c.teamSelf,
                                        v -> c.teamSelf = v),
                                fontChoice("team"),
                                bgSlider("team")));
                out.add(Widget.toggle(t("buy.toggle"), () -> c.roleBuyPlan,
                        v -> c.roleBuyPlan = v).icon(zy.j)
                        .with(Widget.note(t("buy.note")),
                                Widget.textField(I18n.t("buy.kit", 1), () -> c.roleKitC1, 120, v -> {
                                    c.roleKitC1 = v;
                                    return true;
                                }),
                                Widget.textField(I18n.t("buy.kit", 2), () -> c.roleKitC2, 120, v -> {
                                    c.roleKitC2 = v;
                                    return true;
                                }),
                                Widget.textField(I18n.t("buy.kit", 3), () -> c.roleKitC3, 120, v -> {
                                    c.roleKitC3 = v;
                                    return true;
                                }),
                                Widget.textField(I18n.t("buy.kit", 4), () -> c.roleKitC4, 120, v -> {
                                    c.roleKitC4 = v;
                                    return true;
                                })));
                out.add(Widget.toggle(t("stake.toggle"), () -> c.eloStake,
                        v -> c.eloStake = v)
                        .with(Widget.note(t("stake.note"))));
                out.add(Widget.toggle(t("maprec.toggle"), () -> c.mapRecord,
                        v -> c.mapRecord = v)
                        .with(Widget.note(t("maprec.note"))));
                out.add(Widget.toggle(t("lb.toggle"), () -> c.lbAlerts,
                        v -> c.lbAlerts = v)
                        .with(Widget.note(t("lb.note"))));
                // An empty entry clears the goal to 0, which the getter displays as "". One to
                // four digits are parsed, so "1500" stores 1500 and "0" stores 0 shown as "".
                // Anything else, such as "12a" or "15000", returns false and the value is left
                // unchanged.
                out.add(Widget.textField(t("goal.field"),
                        () -> c.eloGoal <= 0 ? "" : String.valueOf(c.eloGoal), 4, v -> {
                            String d = v.trim();
                            if (d.isEmpty()) {
                                c.eloGoal = 0;
                                return true;
                            }
                            if (!d.matches("\\d{1,4}")) return false;
                            c.eloGoal = Integer.parseInt(d);
                            return true;
                        }));
                out.add(Widget.note(t("goal.note")));
                out.add(Widget.toggle(t("met.toggle"), () -> c.metBefore,
                        v -> c.metBefore = v)
                        .with(Widget.note(t("met.note"))));
                out.add(Widget.toggle(t("call.toggle"), () -> c.teamSync,
                        v -> c.teamSync = v)
                        .with(Widget.note(t("call.note"))));
                out.add(Widget.toggle(t("alerts.auto_who"), () -> c.autoWho,
                        v -> c.autoWho = v));
                out.add(Widget.toggle(t("alerts.met_tab"), () -> c.sniperHints,
                        v -> c.sniperHints = v));
                break;
            case NOTIFY:
                out.add(Widget.note(t("notify.note")));
                out.add(Widget.choice(t("notify.style"), NOTIFY_STYLES, () -> c.notifyStyle,
                        v -> c.notifyStyle = v, v -> t("notify.style." + v)));
                out.add(head("head.where"));
                // The flag-placement row exists only while GameFlagger is active; the other
                // placements are always listed.
                if (GameFlagger.active()) {
                    out.add(Widget.choice(t("notify.flags"), PLACES, () -> c.notifyFlags,
                            v -> c.notifyFlags = v, v -> t("notify.place." + v)));
                }
                out.add(Widget.choice(t("notify.alerts"), PLACES, () -> c.notifyAlerts,
                        v -> c.notifyAlerts = v, v -> t("notify.place." + v)));
                out.add(Widget.choice(t("notify.reports"), PLACES, () -> c.notifyReports,
                        v -> c.notifyReports = v, v -> t("notify.place." + v)));
                out.add(Widget.choice(t("notify.info"), PLACES, () -> c.notifyInfo,
                        v -> c.notifyInfo = v, v -> t("notify.place." + v)));
                out.add(head("head.toasts"));
                out.add(Widget.slider(t("notify.seconds"), 2, 15, " s",
                        () -> c.toastSeconds, v -> c.toastSeconds = v));
                out.add(Widget.slider(t("notify.opacity"), 0, 100, "%",
                        () -> c.toastOpacity, v -> c.toastOpacity = v));
                out.add(fontChoice("toasts"));
                out.add(Widget.slider(t("notify.size"), LookoutConfig.HUD_SCALE.min,
                        LookoutConfig.HUD_SCALE.max, "%",
                        () -> c.toastScale, v -> c.toastScale = v));
                // testedAt is set toastSeconds into the future, and drawPagePreview() draws demo
                // toasts only from 600 ms after that, so the real test toasts are shown without
                // demo ones. With toastSeconds 5, the demo returns 5.6 s after the click.
                out.add(Widget.action(t("notify.test"), t("notify.test_button"), () -> {
                    testedAt = System.currentTimeMillis() + config().toastSeconds * 1000L;
                    Notifier.say(Notifier.Kind.FLAG, "§6⚑ §l" + t("flagger.flag")
                            + " §r§fRavenhollow §7- Reach");
                    Notifier.say(Notifier.Kind.INFO, t("notify.test_line"));
                }));
                out.add(Widget.action(t("layout.move"), t("layout.edit_button"),
                        this::openEditor));
                break;
            case SOUNDS:
                // Each sound picker is a child of the master toggle and uses the soundPicker()
                // layout: OFF first, then every sound choice.
                out.add(Widget.toggle(t("sounds.on"), () -> c.sounds, v -> c.sounds = v)
                        .with(Widget.slider(t("sounds.volume"), LookoutConfig.VOLUME.min, LookoutConfig.VOLUME.max, "%",
                                        () -> c.soundVolume, v -> c.soundVolume = v),
                                soundPicker("sounds.threat", GameAlert.Sound.THREAT,
                                        () -> c.soundThreat, v -> c.soundThreat = v,
                                        v -> c.soundThreatId = v),
                                soundPicker("sounds.nick", GameAlert.Sound.NICK,
                                        () -> c.soundNick, v -> c.soundNick = v,
                                        v -> c.soundNickId = v),
                                soundPicker("sounds.repeat", GameAlert.Sound.REPEAT,
                                        () -> c.soundRepeat, v -> c.soundRepeat = v,
                                        v -> c.soundRepeatId = v),
                                soundPicker("sounds.party", GameAlert.Sound.PARTY,
                                        () -> c.soundParty, v -> c.soundParty = v,
                                        v -> c.soundPartyId = v),
                                Widget.note(t("sounds.note"))));
                break;
            case CHAT:
                out.add(head("head.cleaner"));
                out.add(Widget.note(t("cleaner.note")));
                out.add(Widget.toggle(t("cleaner.lobby_joins"), () -> c.cleanLobbyJoins,
                        v -> c.cleanLobbyJoins = v));
                out.add(Widget.toggle(t("cleaner.rewards"), () -> c.cleanRewards,
                        v -> c.cleanRewards = v));
                out.add(Widget.toggle(t("cleaner.purchases"), () -> c.cleanPurchases,
                        v -> c.cleanPurchases = v));
                out.add(Widget.toggle(t("cleaner.announcements"), () -> c.cleanAnnouncements,
                        v -> c.cleanAnnouncements = v));
                out.add(Widget.toggle(t("cleaner.quests"), () -> c.cleanQuests,
                        v -> c.cleanQuests = v));
                out.add(head("head.watch"));
                out.add(Widget.toggle(t("watch.invite_toggle"), () -> c.inviteStats,
                        v -> c.inviteStats = v));
                out.add(Widget.toggle(t("watch.mention_toggle"), () -> c.mentionStats,
                        v -> c.mentionStats = v));
                out.add(Widget.toggle(t("watch.party_toggle"), () -> c.partyStats,
                        v -> c.partyStats = v)
                        .with(Widget.note(t("watch.party_note"))));
                out.add(head("head.shortcuts"));
                out.add(Widget.toggle(t("shortcuts.on"), () -> c.playShortcuts,
                        v -> c.playShortcuts = v)
                        .with(Widget.note(t("shortcuts.note"))));
                break;
            case CHAT_ALERT:
                out.add(Widget.note(t("alerts.chat_note")));
                out.add(Widget.toggle(t("alerts.chat"), () -> c.chatAlerts,
                        v -> c.chatAlerts = v));
                out.add(Widget.toggle(t("alerts.threats"), () -> c.chatThreats,
                        v -> c.chatThreats = v));
                out.add(Widget.toggle(t("alerts.nicks"), () -> c.chatNicks,
                        v -> c.chatNicks = v));
                out.add(Widget.toggle(t("alerts.repeats"), () -> c.chatRepeats,
                        v -> c.chatRepeats = v));
                out.add(Widget.toggle(t("alerts.teammates"), () -> c.chatTeammates,
                        v -> c.chatTeammates = v));
                if (GameFlagger.active()) {
                    out.add(Widget.toggle(t("alerts.flags"), () -> c.chatFlags,
                            v -> c.chatFlags = v));
                }
                out.add(Widget.toggle(t("alerts.summary"), () -> c.chatSummary,
                        v -> c.chatSummary = v));
                break;
            case PARTY_ALERT:
                out.add(Widget.note(t("alerts.party_note")));
                out.add(Widget.toggle(t("alerts.party"), () -> c.partyAlert,
                        v -> c.partyAlert = v));
                out.add(Widget.toggle(t("alerts.threats"), () -> c.partyThreats,
                        v -> c.partyThreats = v));
                out.add(Widget.toggle(t("alerts.nicks"), () -> c.partyNicks,
                        v -> c.partyNicks = v));
                out.add(Widget.toggle(t("alerts.repeats"), () -> c.partyRepeats,
                        v -> c.partyRepeats = v));
                out.add(Widget.toggle(t("alerts.teammates"), () -> c.partyTeammates,
                        v -> c.partyTeammates = v));
                out.add(Widget.toggle(t("alerts.summary"), () -> c.partySummary,
                        v -> c.partySummary = v));
                if (GameFlagger.active()) {
                    out.add(Widget.toggle(t("alerts.flags"), () -> c.partyFlags,
                            v -> c.partyFlags = v));
                }
                break;
            case LOOK:
                out.add(head("head.colour"));
                // The selected swatch is the current accent's ordinal, or -1 while the accent is
                // CUSTOM. Picking swatch i sets PRESET_ACCENTS[i]. The three HSV sliders all go
                // through customHsv(), and the brightness slider's minimum of 40 matches the floor
                // customHsv() applies.
                out.add(Widget.swatches(t("look.accent"), ACCENT_RGB,
                        () -> Accent.current() == Accent.CUSTOM ? -1 : Accent.current().ordinal(),
                        i -> game.setAccent(PRESET_ACCENTS[i]))
                        .with(Widget.note(t("look.accent_note")),
                                Widget.status(() -> t("look.custom") + "  "
                                        + Accent.chat() + "■■■ §7"
                                        + (Accent.current() == Accent.CUSTOM
                                        ? Accent.toHex(Accent.custom())
                                        : t("look.custom_off"))),
                                Widget.slider(t("look.hue"), 0, 359, "°",
                                        () -> c.accentHue, v -> customHsv(0, v)),
                                Widget.slider(t("look.saturation"), 0, 100, "%",
                                        () -> c.accentSat, v -> customHsv(1, v)),
                                Widget.slider(t("look.brightness"), 40, 100, "%",
                                        () -> c.accentVal, v -> customHsv(2, v)),
                                Widget.note(t("look.custom_note"))));
                // The label for each theme depends on v.matches(c): the theme's own name when the
                // config still matches that theme, otherwise the custom text.
                out.add(Widget.choice(t("look.theme"), Theme.values(), c::theme, c::applyTheme,
                        v -> v.matches(c) ? t("theme." + v.name()) : t("theme.CUSTOM")));
                // The config is not read back here. The choice shows lastPreset, the preset last
                // applied from this screen, which starts at "CLEAN" for every new screen.
                out.add(Widget.choice(t("panels.presets"), LookoutConfig.PANEL_PRESETS,
                        () -> lastPreset,
                        v -> {
                            lastPreset = v;
                            c.applyPanelPreset(v);
                        },
                        v -> t("panels.preset." + v)));
                // These three look toggles also copy the value into static fields
                // (Draw.mergePanels, Draw.whiteText, CleanFont.enabled), and those copies must be
                // kept in step with the config.
                out.add(Widget.toggle(t("look.merge_panels"), () -> c.mergePanels, v -> {
                    c.mergePanels = v;
                    Draw.mergePanels = v;
                }));
                out.add(Widget.toggle(t("look.white_text"), () -> c.whiteText, v -> {
                    c.whiteText = v;
                    Draw.whiteText = v;
                }));
                out.add(Widget.toggle(t("look.clean_font"), () -> c.interMenus, v -> {
                    c.interMenus = v;
                    CleanFont.enabled = v;
                }));
                out.add(head("head.tab"));
                out.add(Widget.slider(t("look.tab_bg"), LookoutConfig.OPACITY.min, LookoutConfig.OPACITY.max, "%",
                        () -> c.tabOpacity, v -> c.tabOpacity = v));
                out.add(fontChoice("tab"));
                out.add(Widget.slider(t("look.corners"), LookoutConfig.CORNER_RADIUS.min,
                        LookoutConfig.CORNER_RADIUS.max, " px",
                        () -> c.cornerRadius, v -> c.cornerRadius = v));
                out.add(Widget.toggle(t("look.shadow"), () -> c.textShadow, v -> c.textShadow = v));
                out.add(head("head.menus"));
                // Menu opacity is held between 40 and 100 and also passed to Draw.menuOpacity.
                // Below 90, the render method draws row backgrounds only for the hovered row.
                out.add(Widget.slider(t("look.menu_opacity"), 40, 100, "%",
                        () -> c.menuOpacity, v -> {
                            c.menuOpacity = v;
                            Draw.menuOpacity(v);
                        }));
                break;
            case ALERT_STYLE:
                out.add(Widget.status(this::sampleAlert));
                out.add(Widget.toggle(t("style.stacked"), () -> c.alertStacked,
                        v -> c.alertStacked = v));
                out.add(Widget.choice(t("style.name_color"), NAME_COLORS, () -> c.alertNameColor,
                        v -> c.alertNameColor = v, v -> t("style.color." + v)));
                out.add(head("style.parts"));
                // Parts are listed in the order cleanOrder() derives from c.alertOrder. Each row's
                // up and down buttons move its part and rebuild so the list follows the new order.
                for (GameAlert.Part part : GameAlert.Style.cleanOrder(c.alertOrder)) {
                    out.add(partRow(c, part));
                }
                out.add(Widget.note(t("style.note")));
                break;
            case LAYOUT:
                out.add(head("head.tab"));
                out.add(Widget.slider(t("layout.tab_y"), LookoutConfig.TAB_Y.min, LookoutConfig.TAB_Y.max, " px",
                        () -> c.tabY, v -> c.tabY = v));
                out.add(Widget.slider(t("layout.tab_size"), LookoutConfig.TAB_SCALE.min,
                        LookoutConfig.TAB_SCALE.max, "%",
                        () -> c.tabScale, v -> c.tabScale = v));
                out.add(head("head.everything"));
                out.add(Widget.action(t("layout.move"), t("layout.place"), this::openEditor));
                break;
            case WHATS_NEW:
                out.add(Widget.status(() -> "§l" + I18n.t("whatsnew.title", "1.0.1")));
                out.add(Widget.note(t("whatsnew.click_hint")));
                // Items without a page become plain paragraphs. Linked items show a check once
                // seen. Clicking one records its text in whatsNewSeen, skipping duplicates, then
                // jumps to the named page and flashes the row whose label is the item's translated
                // label.
                for (WhatsNew.Item item : WhatsNew.forVersion("1.0.1")) {
                    if (item.page == null) {
                        out.add(Widget.paragraph(Accent.chat() + "• §r" + t(item.text)));
                        continue;
                    }
                    boolean seen = c.whatsNewSeen.contains(item.text);
                    out.add(Widget.link((seen ? "§a✔ §7" : Accent.chat() + "• §r") + t(item.text),
                            () -> {
                                if (!c.whatsNewSeen.contains(item.text)) {
                                    c.whatsNewSeen.add(item.text);
                                }
                                jump(Page.valueOf(item.page), t(item.label));
                            }));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Index into customPresets for the PRESET_EDIT page, -1 when no preset is open. It is not
     * adjusted when other presets are deleted, which is why PRESET_EDIT checks its range.
     */
    private int editing = -1;
    private long savedAt;

    private long deleteArmedAt;

    /**
     * Clears the delete arming before opening, so a new preset never starts with a red confirm
     * button.
     */
    private void editPreset(int index) {
        editing = index;
        deleteArmedAt = 0;
        open(Page.PRESET_EDIT);
    }
    /**
     * Page.valueOf throws IllegalArgumentException for an unknown name. While j is still null only
     * the page is recorded; build() runs later from b().
     */
    void showPage(String name) {
        page = Page.valueOf(name);
        if (j != null) build();
    }

    private static final String[] BASE_COLORS = {"TEAM", "ACCENT", "PICK"};
    private static final String[] FONTS = {"MINECRAFT", "INTER"};

    private Widget fontChoice(String panel) {
        return fontChoiceNamed(t("panel.font"), panel);
    }

    /**
     * A label equal to the generic font text is shown as it is; any other label becomes "label -
     * font". The value reads config().inter(panel), and the setter stores the choice in panelFont
     * under the panel key.
     */
    private Widget fontChoiceNamed(String label, String panel) {
        return Widget.choice(label.equals(t("panel.font")) ? label
                        : (label + " - " + t("panel.font")),
                FONTS, () -> config().inter(panel) ? "INTER" : "MINECRAFT",
                v -> config().panelFont.put(panel, v),
                v -> t("panel.font." + v));
    }

    private String lastPreset = "CLEAN";

    /**
     * Reads config().bg(panel) and writes the slider value to panelBg under the same key, so every
     * panel has its own background level.
     */
    private Widget bgSlider(String panel) {
        return Widget.slider(t("panel.bg"), 0, 100, "%",
                () -> config().bg(panel), v -> config().panelBg.put(panel, v));
    }

    /**
     * Adds an icon only for the keys headIcon() knows; every other header has none.
     */
    private static Widget head(String key) {
        Widget w = Widget.header(t(key));
        zx icon = headIcon(key);
        return icon == null ? w : w.icon(icon);
    }

    /**
     * Keys without a case return null. head.party and head.party_alert share a value, as do
     * head.look and head.colour, head.size_place and head.layout, and head.own_tags and
     * keys.urchin.title.
     */
    private static zx headIcon(String key) {
        switch (key) {
            case "head.basics":
                return new zx(zy.ce);
            case "head.help":
                return new zx(zy.aL);
            case "head.updates":
                return new zx(zy.bK);
            case "head.game_panels":
                return new zx(zy.ba);
            case "head.game_start":
                return new zx(zy.aS);
            case "head.party":
            case "head.party_alert":
                return new zx(zy.aZ);
            case "head.chat_alert":
                return new zx(zy.bM);
            case "head.tab":
                return new zx(zy.bV);
            case "head.teammates":
                return new zx(zy.R);
            case "head.shortcuts":
                return new zx(afi.aG);
            case "head.look":
            case "head.colour":
                return new zx(zy.aW, 1, 13);
            case "head.size_place":
            case "head.layout":
                return new zx(zy.an);
            case "head.strength":
                return new zx(zy.u);
            case "head.toasts":
                return new zx(zy.aK);
            case "head.report":
                return new zx(zy.bM);
            case "head.own_tags":
            case "keys.urchin.title":
                return new zx(zy.co);
            case "head.checks":
                return new zx(afi.cv);
            case "head.compmc":
                return new zx(zy.l);
            case "timers.events_head":
                return new zx(zy.bO);
            default:
                return null;
        }
    }

    private static String t(String key) {
        return I18n.t(key);
    }

    /**
     * Values are "OFF" followed by every Sounds.Choice name. The current value shows "OFF" while
     * the sound is disabled, otherwise the choice Sounds.choiceFor() returns. Choosing a sound
     * turns it on, stores its id and plays it once at the configured volume, with Choice.named
     * falling back to the default for that alert. Choosing OFF only clears the on flag, so the
     * stored id remains.
     */
    private Widget soundPicker(String label, GameAlert.Sound alert,
                               BooleanSupplier on,
                               Consumer<Boolean> setOn,
                               Consumer<String> setId) {
        LookoutConfig c = config();
        Sounds.Choice[] choices = Sounds.Choice.values();
        String[] values = new String[choices.length + 1];
        values[0] = "OFF";
        for (int i = 0; i < choices.length; i++) values[i + 1] = choices[i].name();
        return Widget.choice(t(label), values,
                () -> on.getAsBoolean() ? Sounds.choiceFor(alert, c).name() : "OFF",
                v -> {
                    setOn.accept(!"OFF".equals(v));
                    if (!"OFF".equals(v)) {
                        setId.accept(v);
                        Sounds.playNow(Sounds.Choice.named(v,
                                Sounds.defaultFor(alert)), c.soundVolume);
                    }
                },
                v -> t("sound." + v));
    }

    /**
     * Error text from the last key submission; an empty string means no error. A successful submit
     * clears it.
     */
    private String keyMessage = "";

    /**
     * Checks run in a fixed order of precedence: a submit error, then no stored key, then the
     * provider turned off, then a refused key, then confirmed working, and finally waiting.
     */
    private String urchinStatus() {
        if (!keyMessage.isEmpty()) return "§c" + keyMessage;
        if (game.keys().get(ProviderKeys.Provider.URCHIN).isEmpty()) return "§7" + t("keys.none");
        if (!config().urchinEnabled) return "§7" + t("keys.off");
        if (game.urchin().keyRefused()) return "§c" + t("keys.refused");
        if (game.urchin().worked()) return "§a" + t("keys.works");
        return "§e" + t("keys.waiting");
    }

    /**
     * Records the page's top-level page under its section's label so a later sidebar click returns
     * there; pages outside the sidebar record nothing. Opening any page clears the search text and
     * focus, then rebuilds with scroll reset.
     */
    private void open(Page target) {
        if (target == Page.WHATS_NEW) sawWhatsNew = true;
        Section sec = sectionOf(target);
        if (sec != null) lastInSection.put(sec.label, target.top());
        page = target;
        query.setLength(0);
        searchFocused = false;
        build();
    }

    /**
     * Search text, at most 32 characters; searchKey() enforces the limit. Any non-empty value
     * switches build() into search mode.
     */
    private final StringBuilder query = new StringBuilder();
    private boolean searchFocused;

    /**
     * Set when WHATS_NEW is opened or requested. On close, m() then marks the current version's
     * new-feature badges as seen.
     */
    private boolean sawWhatsNew;
    /**
     * The label of the row to flash after a jump, and when the flash started; the render method
     * animates it for FLASH_MS.
     */
    private String flashLabel;
    private long flashStart;
    private static final long FLASH_MS = 2400;
    private static final int SEARCH_H = 18;

    /**
     * Results stop at 40 rows across all pages.
     */
    private static final int MAX_RESULTS = 40;
    private long testedAt;

    /**
     * The screen that Escape returns to; openEditor() also reuses it when it is an
     * EditLayoutScreen.
     */
    private axu back;
    private static final int GROUP_H = 12;

    private int sidebarScroll;

    private boolean searching() {
        return query.length() > 0;
    }

    /**
     * For each shown page except WHATS_NEW and PRESET_EDIT, labels are collected. COLUMNS uses the
     * column names because it has no rows; every other page is built into a temporary list and all
     * of its rows are walked, including collapsed ones, skipping headers, empty labels and labels
     * repeated within that page. A page whose title matches the query lists all of its labels.
     * Each result shows the label cut to 26 characters and the page title cut to 15, and clicking
     * it calls jump().
     */
    private void searchResults(List<Widget> out) {
        String q = fold(query.toString());
        for (Page p : Page.values()) {
            if (p == Page.WHATS_NEW || p == Page.PRESET_EDIT || !p.shown()) continue;
            List<String> labels = new ArrayList<>();
            if (p == Page.COLUMNS) {
                for (Column column : Column.values()) {
                    labels.add(column.label());
                }
            } else {
                List<Widget> top = new ArrayList<>();
                buildPage(p, top);
                List<Widget> rows = new ArrayList<>();
                allRows(top, rows);
                for (Widget w : rows) {
                    if (!w.isHeader() && !w.label().isEmpty()
                            && !labels.contains(w.label())) {
                        labels.add(w.label());
                    }
                }
            }
            // Both sides are folded, so the query "ecran" matches a title "Écran" and the § colour
            // codes in labels do not break matches.
            boolean pageMatches = fold(p.title()).contains(q);
            for (String label : labels) {
                if (out.size() >= MAX_RESULTS) return;
                if (!pageMatches && !fold(label).contains(q)) continue;
                out.add(Widget.action(shorten(label, 26), shorten(p.title(), 15),
                        () -> jump(p, label)));
            }
        }
        // When nothing matched, a single note row is shown instead of an empty list.
        if (out.isEmpty()) out.add(Widget.note(t("search.none")));
    }

    /**
     * Removes § codes, decomposes with NFD, drops the combining marks and lower-cases with
     * Locale.ROOT: "§aÉcran" becomes "ecran".
     */
    private static String fold(String s) {
        String plain = s.replaceAll("§.", "");
        return Normalizer.normalize(plain, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The length is measured without § codes. Text that fits is returned with its colours; longer
     * text is returned as plain text cut to max - 1 characters plus "…", so "§aAbcdefghijkl" with
     * max 10 becomes "Abcdefghi…".
     */
    private String shorten(String s, int max) {
        String plain = s.replaceAll("§.", "");
        return plain.length() <= max ? s : plain.substring(0, max - 1) + "…";
    }

    /**
     * Sets a top-level row of a temporary build of the target page to expanded when one of its
     * direct children has the label, before open() rebuilds the real rows; only one level of
     * children is checked. After opening, it walks the real rows adding up heights until the first
     * non-header with that label. If the row's bottom lies below the visible area, scroll puts its
     * top about mid-view: with contentH 200 and a row at 350, scroll becomes 250. The render
     * method clamps any excess.
     */
    private void jump(Page target, String label) {
        List<Widget> pageRows = new ArrayList<>();
        buildPage(target, pageRows);
        for (Widget parent : pageRows) {
            for (Widget kid : parent.children()) {
                if (kid.label().equals(label)) parent.setExpanded(true);
            }
        }
        open(target);
        flashLabel = label;
        flashStart = System.currentTimeMillis();
        int top = 0;
        for (Widget w : widgets) {
            if (!w.isHeader() && w.label().equals(label)) {
                if (top + w.height() > contentH()) {
                    scroll = Math.max(0, top - contentH() / 2);
                }
                break;
            }
            top += w.height();
        }
    }

    /**
     * Replaces the query but leaves searchFocused unchanged, so typing does not go into the box
     * until it is clicked. Builds only once j is set.
     */
    void showSearch(String text) {
        query.setLength(0);
        query.append(text);
        if (j != null) build();
    }

    /**
     * Like openCommands(), this does not build; the page appears on the next build().
     */
    void showWhatsNew() {
        page = Page.WHATS_NEW;
        sawWhatsNew = true;
    }

    /**
     * Returns the translated labels of new-feature keys that have not been touched yet. Once
     * newBadgesSeen equals the version string checked here, it returns an empty list.
     */
    private List<String> newLabels() {
        List<String> out = new ArrayList<>();
        if ("1.0.1".equals(config().newBadgesSeen)) return out;
        for (String key : WhatsNew.newLabels("1.0.1")) {
            if (!config().newBadgesTouched.contains(key)) out.add(t(key));
        }
        return out;
    }

    /**
     * Called after a row consumes a click. Keys are matched through their translation, so a key
     * counts as touched when its text in the current language equals the clicked row's label.
     * Duplicate keys are not added.
     */
    private void touched(Widget w) {
        for (String key : WhatsNew.newLabels("1.0.1")) {
            if (t(key).equals(w.label()) && !config().newBadgesTouched.contains(key)) {
                config().newBadgesTouched.add(key);
            }
        }
    }

    /**
     * Renders a made-up player through GameAlert.local with the current alertStyle(), so the
     * sample follows every style option on the page. An empty result gives "", and a leading
     * accent prefix is removed from the first line.
     */
    private String sampleAlert() {
        GameAlert.Player sample = new GameAlert.Player("Ravenhollow", 412, 6.3, ThreatLevel.HIGH,
                false, 1).details('c', "MVP+", 2.1, 7);
        List<String> lines = GameAlert.local(Collections.singletonList(sample),
                new GameAlert.Include(true, false, false, true), config().alertStyle());
        if (lines.isEmpty()) return "";
        String line = lines.get(0);
        String prefix = Accent.prefix();
        return line.startsWith(prefix) ? line.substring(prefix.length()) : line;
    }

    /**
     * Pairs each Highlight with a § colour code, and any constant not listed gets 'f'. The result
     * is a coloured square, a reset code and the translated colour name.
     */
    private static String colorName(Highlight h) {
        char code;
        switch (h) {
            case YELLOW: code = 'e'; break;
            case AQUA: code = 'b'; break;
            case GREEN: code = 'a'; break;
            case PINK: code = 'd'; break;
            case ORANGE: code = '6'; break;
            case PURPLE: code = '5'; break;
            case RED: code = 'c'; break;
            case BLUE: code = '9'; break;
            default: code = 'f'; break;
        }
        return "§" + code + "■ §r" + t("color." + h.name());
    }

    /**
     * The up and down buttons move the part by -1 or +1 and then rebuild so rows follow the new
     * order. The default case passes null getter and setter, so that row has only the move
     * buttons.
     */
    private Widget partRow(LookoutConfig c, GameAlert.Part part) {
        Runnable up = () -> { c.moveAlertPart(part, -1); build(); };
        Runnable down = () -> { c.moveAlertPart(part, 1); build(); };
        switch (part) {
            case RANK:
                return Widget.ordered(t("style.rank"),
                        () -> c.alertRank, v -> c.alertRank = v, up, down);
            case STAR:
                return Widget.ordered(t("style.star"),
                        () -> c.alertStar, v -> c.alertStar = v, up, down);
            case FKDR:
                return Widget.ordered(t("style.fkdr"),
                        () -> c.alertFkdr, v -> c.alertFkdr = v, up, down);
            case WLR:
                return Widget.ordered(t("style.wlr"),
                        () -> c.alertWlr, v -> c.alertWlr = v, up, down);
            case WS:
                return Widget.ordered(t("style.ws"),
                        () -> c.alertWinstreak, v -> c.alertWinstreak = v, up, down);
            default:
                return Widget.ordered(t("style.name"), null, null, up, down);
        }
    }

    /**
     * When the accent is not yet CUSTOM, hue, saturation and value are first copied from the
     * current accent's colour, with value raised to at least 40 to match the slider minimum, so
     * moving one slider starts from the visible colour rather than from stale stored numbers. Then
     * one component changes (0 hue, 1 saturation, anything else value) and the result is
     * previewed.
     */
    private void customHsv(int which, int value) {
        LookoutConfig c = config();
        if (Accent.current() != Accent.CUSTOM) {
            int[] hsv = Accent.toHsv(Accent.current().rgb());
            c.accentHue = hsv[0];
            c.accentSat = hsv[1];
            c.accentVal = Math.max(40, hsv[2]);
        }
        if (which == 0) c.accentHue = value;
        else if (which == 1) c.accentSat = value;
        else c.accentVal = value;
        game.previewCustomAccent(Accent.hsv(c.accentHue, c.accentSat, c.accentVal));
    }

    /**
     * Accent supplies its colour through rgb(); every other value is cast to Highlight and its rgb
     * field is read, so an array of any other enum would throw ClassCastException.
     */
    private static int[] rgbOf(Enum<?>[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] instanceof Accent ? ((Accent) values[i]).rgb()
                    : ((Highlight) values[i]).rgb;
        }
        return out;
    }

    /**
     * THREAT and STAR get their own labels; every other sort order is shown with the team label.
     */
    private static String sortName(TabModel.Sort sort) {
        switch (sort) {
            case THREAT: return t("sort.threat");
            case STAR: return t("sort.star");
            default: return t("sort.team");
        }
    }

    /**
     * Draws the demo piece that belongs to the current page at full size, outside the menu's
     * scaling. Timers appear only when they are on and placed on the HUD. Demo toasts are held
     * back after a test until testedAt has passed by 600 ms, while real toasts are always drawn.
     */
    private void drawPagePreview(avr res) {
        int w = res.a(), h = res.b();
        switch (page) {
            case TIMERS:
                if ("HUD".equals(config().timersPlace) && config().timers) {
                    game.timers().drawDemo(w, h);
                }
                break;
            case PINNED:
                game.pinnedCard().drawDemo(w, h);
                break;
            case ALERTS:
                game.panels().drawPreviews(w, h);
                break;
            case NOTIFY:
                if (System.currentTimeMillis() - testedAt > 600) Notifier.drawDemo(w, h);
                Notifier.draw(w, h);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the panel's edges out of menu units, then returns a point 6 units to the right of
     * the panel when pieceW plus 8 fits there, otherwise one 6 units to its left, otherwise null.
     * The top is 30 below the panel's scaled top.
     */
    private int[] besideMenu(avr res, int pieceW) {
        int left = Math.round(px * menuK), right = Math.round((px + PANEL_W) * menuK);
        int top = Math.round(py * menuK) + 30;
        if (res.a() - right >= pieceW + 8) return new int[] {right + 6, top};
        if (left >= pieceW + 8) return new int[] {left - pieceW - 6, top};
        return null;
    }

    /**
     * Reuses the screen from backTo() when it is an EditLayoutScreen, so that editor is passed to
     * j.a again rather than a second one being created.
     */
    private void openEditor() {
        j.a(back instanceof EditLayoutScreen ? back : new EditLayoutScreen(game, null));
    }

    /**
     * Stores the screen that Escape returns to and returns this for chaining.
     */
    SettingsScreen backTo(axu screen) {
        back = screen;
        return this;
    }

    /**
     * Row tops start 4 units below sidebarTop() and step by SECTION_H + 2 = 20: with py 0 that is
     * 48, 68, 88 and so on. The render method and the click handler both use these values, so
     * drawn rows and hit boxes always line up.
     */
    private int[] sidebarRows() {
        List<Section> all = sections();
        int[] ys = new int[all.size()];
        int y = sidebarTop() + 4;
        for (int i = 0; i < all.size(); i++) {
            ys[i] = y;
            y += SECTION_H + 2;
        }
        return ys;
    }

    private int sidebarOverflow() {
        return 0;
    }

    /**
     * The sidebar begins below the 26-unit top bar plus the 18-unit search row.
     */
    private int sidebarTop() {
        return py + TOP_BAR + SEARCH_H;
    }

    /**
     * Hit box of the search field, 86 by 14 units at the top of the sidebar; the render method
     * draws the same box.
     */
    private boolean overSearch(int mouseX, int mouseY) {
        return Draw.inside(mouseX, mouseY, px + 6, py + TOP_BAR, 86, SEARCH_H - 4);
    }

    /**
     * Content starts 12 units right of the 96-unit sidebar, at px + 108.
     */
    private int contentX() {
        return px + SIDEBAR_W + 12;
    }

    private int contentY() {
        return py + TOP_BAR + tabsHeight();
    }

    /**
     * Returns nothing while searching, on subpages, or when the page's section has fewer than two
     * pages. Each entry is {x, y, width, index into the section's pages}, with width equal to the
     * title's text width plus 12. A tab that would pass the right edge wraps to a new row TAB_H +
     * 2 lower, unless it is already first in its row.
     */
    private List<int[]> tabRects() {
        List<int[]> out = new ArrayList<>();
        Section sec = searching() || page.parent != null ? null : sectionOf(page);
        if (sec == null || sec.pages.size() < 2) return out;
        int x = contentX() - 2, y = py + TOP_BAR, right = contentX() + contentW() + 2;
        for (int i = 0; i < sec.pages.size(); i++) {
            int w = CleanFont.get().a(sec.pages.get(i).title()) + 12;
            if (x + w > right && x > contentX() - 2) {
                x = contentX() - 2;
                y += TAB_H + 2;
            }
            out.add(new int[] {x, y, w, i});
            x += w + 2;
        }
        return out;
    }

    /**
     * From the strip top to 6 below the last tab row: 21 units for one row, 38 for two, 0 with no
     * tabs. contentY() and contentH() both depend on it.
     */
    private int tabsHeight() {
        List<int[]> t = tabRects();
        if (t.isEmpty()) return 0;
        return t.get(t.size() - 1)[1] + TAB_H + 6 - (py + TOP_BAR);
    }

    /**
     * 372 - 96 - 24 = 252 units wide.
     */
    private int contentW() {
        return PANEL_W - SIDEBAR_W - 24;
    }

    /**
     * With panelH 284 and one tab row: 284 - 26 - 21 - 10 = 227 units visible.
     */
    private int contentH() {
        return panelH - TOP_BAR - tabsHeight() - 10;
    }

    /**
     * The column editor is drawn by hand, so its height is computed as 20 + 15 per column; every
     * other page sums its row heights.
     */
    private int contentHeight() {
        if (!searching() && page == Page.COLUMNS) {
            return MODE_ROW + Column.values().length * COLUMN_ROW;
        }
        int total = 0;
        for (Widget w : widgets) total += w.height();
        return total;
    }

    public void a(int mouseX, int mouseY, float partialTicks) {
        // If the page's top-level page becomes hidden, for example FLAGGER after GameFlagger turns
        // off, the screen falls back to GENERAL, except during the tour.
        if (!page.top().shown() && tour < 0) open(Page.GENERAL);
        avr res = new avr(j);
        boolean sliding = false;
        // While any row is being dragged, preview bounds are not refreshed and the preview is
        // drawn only after the menu, further down, so it is painted over the menu during the drag.
        for (Widget wd : widgets) sliding |= wd.dragging();
        int[] tabBounds = sliding ? null : game.previewTab(res);
        if (tabBounds != null) previewBounds = tabBounds;
        // On the first frame with preview bounds, `below` is the preview's bottom edge converted
        // to menu units plus 6. The panel moves there only if it still fits 4 units above m, and
        // never moves up. With bounds ending at 120, menuK 1, m 400 and panelH 284, 126 + 284
        // exceeds 396 and the panel stays.
        if (!placed && tabBounds != null) {
            int below = Math.round((tabBounds[1] + tabBounds[3]) / menuK) + 6;
            if (below + panelH <= m - 4) py = Math.max(py, below);
            placed = true;
        }

        // On these three pages the session HUD is drawn after the menu so edits to it stay visible
        // over the panel; on every other page it is drawn first, underneath.
        boolean hudInFront = page == Page.SESSION || page == Page.LOOK || page == Page.LAYOUT;
        if (config().sessionHud && !hudInFront) {
            game.sessionHud().drawAt(config().hudX, config().hudY);
        }

        // Mouse coordinates are converted to menu units to match the scale applied next;
        // everything drawn until the matching pop uses these units.
        mouseX = Math.round(mouseX / menuK);
        mouseY = Math.round(mouseY / menuK);
        GL11.glPushMatrix();
        GL11.glScalef(menuK, menuK, 1f);

        // Clamps a scroll that is too large after content shrank, for example after rebuildHere()
        // or a collapse.
        scroll = Math.min(scroll, Math.max(0, contentHeight() - contentH()));
        int radius = Math.max(2, config().cornerRadius);
        // open goes from 0 to 1 over 180 ms, and the panel scales about its own centre by 0.94 +
        // 0.06 times a cubic ease-out. At 90 ms, open is 0.5, the ease is 1 - 0.5³ = 0.875 and the
        // scale is 0.9925.
        float open = Math.min(1f, (System.currentTimeMillis() - openedAt) / 180f);
        boolean animating = open < 1f;
        if (animating) {
            float s = 0.94f + 0.06f * (1f - (1f - open) * (1f - open) * (1f - open));
            GL11.glPushMatrix();
            GL11.glTranslatef(px + PANEL_W / 2f, py + panelH / 2f, 0f);
            GL11.glScalef(s, s, 1f);
            GL11.glTranslatef(-(px + PANEL_W / 2f), -(py + panelH / 2f), 0f);
        }
        Draw.roundedRect(px, py, px + PANEL_W, py + panelH, radius, Draw.SURFACE_SOLID);
        // The sidebar reuses the surface's alpha with a darker colour. The extra strip one corner
        // radius wide squares off the sidebar's rounded right corners where it meets the content,
        // and a one-unit HAIRLINE line follows as the divider.
        int alphaBits = Draw.SURFACE_SOLID & 0xFF000000;
        Draw.roundedRect(px, py, px + SIDEBAR_W, py + panelH, radius,
                alphaBits | 0x0E0E11);
        a(px + SIDEBAR_W - radius, py, px + SIDEBAR_W, py + panelH, alphaBits | 0x0E0E11);
        a(px + SIDEBAR_W, py, px + SIDEBAR_W + 1, py + panelH, Draw.HAIRLINE);

        Logo.drawWordmark(px + 12, py + 5, 1);

        boolean searchHover = overSearch(mouseX, mouseY);
        Draw.roundedRect(px + 6, py + TOP_BAR, px + SIDEBAR_W - 4, py + TOP_BAR + SEARCH_H - 4,
                3, !searchFocused && !searchHover ? Draw.SURFACE_RAISED : Draw.SURFACE_HOVER);
        if (searchFocused) {
            Draw.roundedRect(px + 6, py + TOP_BAR + SEARCH_H - 5, px + SIDEBAR_W - 4,
                    py + TOP_BAR + SEARCH_H - 4, 0, Draw.ACCENT);
        }
        // Shows the hint while the box is empty and unfocused. Otherwise the query is trimmed from
        // the left to fit 74 units, so the end stays visible, with an underscore that blinks every
        // 500 ms while focused.
        String shown = query.length() == 0 && !searchFocused ? t("search.hint")
                : fitLeft(query.toString(), SIDEBAR_W - 22)
                + (searchFocused && System.currentTimeMillis() / 500 % 2 == 0 ? "_" : "");
        CleanFont.get().a(shown, px + 10, py + TOP_BAR + 3,
                query.length() == 0 && !searchFocused ? Draw.TEXT_MUTED : Draw.TEXT, Draw.menuShadow);

        List<Section> secs = sections();
        Section openSec = searching() ? null : sectionOf(page);
        int[] rows = sidebarRows();
        for (int i = 0; i < secs.size(); i++) {
            int ty = rows[i];
            // Sections are compared by label because sections() creates new Section objects on
            // every call.
            boolean selected = openSec != null && secs.get(i).label.equals(openSec.label);
            boolean hover = Draw.inside(mouseX, mouseY, px + 6, ty, SIDEBAR_W - 12, SECTION_H);
            a(px + 6, ty, px + SIDEBAR_W - 6, ty + SECTION_H,
                    selected ? Draw.SURFACE_HOVER : hover ? 0xFF222227 : 0xFF19191D);
            if (selected) a(px + 6, ty, px + 8, ty + SECTION_H, Draw.ACCENT);
            drawFitted(secs.get(i).label, px + 13, ty + 5, SIDEBAR_W - 24,
                    selected ? Draw.TEXT : Draw.TEXT_MUTED);
        }

        // The header shows the search title while searching, the section label for top-level
        // pages, or "< Parent / Title" for subpages. overBack() measures the same "< Parent" text
        // for its hit area.
        if (searching()) {
            CleanFont.get().a(I18n.t("search.title", query.toString()),
                    contentX(), py + 9, Draw.TEXT, Draw.menuShadow);
        } else if (page.parent == null) {
            Section sec = sectionOf(page);
            CleanFont.get().a("§l" + (sec != null ? sec.label : page.title()),
                    contentX(), py + 9, Draw.TEXT, Draw.menuShadow);
        } else {
            String back = "< " + page.parent.title();
            boolean backHover = overBack(mouseX, mouseY);
            CleanFont.get().a(back, contentX(), py + 9,
                    backHover ? Draw.ACCENT : Draw.TEXT_MUTED, Draw.menuShadow);
            int x = contentX() + CleanFont.get().a(back);
            CleanFont.get().a(" / ", x, py + 9, Draw.TRACK, Draw.menuShadow);
            CleanFont.get().a(page.title(), x + CleanFont.get().a(" / "), py + 9,
                    Draw.TEXT, Draw.menuShadow);
        }

        // tabSec is used only inside the loop, which runs only when tabRects() found a section, so
        // the lookup is never null there.
        Section tabSec = sectionOf(page);
        for (int[] tr : tabRects()) {
            Page tp = tabSec.pages.get(tr[3]);
            boolean on = tp == page.top();
            boolean hover = Draw.inside(mouseX, mouseY, tr[0], tr[1], tr[2], TAB_H);
            a(tr[0], tr[1], tr[0] + tr[2], tr[1] + TAB_H,
                    on ? Draw.SURFACE_HOVER : hover ? 0xFF222227 : 0xFF19191D);
            if (on) a(tr[0], tr[1] + TAB_H - 1, tr[0] + tr[2], tr[1] + TAB_H, Draw.ACCENT);
            CleanFont.get().a(tp.title(), tr[0] + 6, tr[1] + 4,
                    on ? Draw.TEXT : Draw.TEXT_MUTED, Draw.menuShadow);
        }

        boolean resetHover = overReset(mouseX, mouseY);
        if (resetHover) Draw.roundedRect(resetX(), py + 6, resetX() + RESET_W, py + 20, 4, Draw.SURFACE_HOVER);
        String reset = t("ui.reset_page");
        Draw.fitted(CleanFont.get(), reset, resetX() + 3, py + 9, RESET_W - 6,
                resetHover ? Draw.TEXT : Draw.TEXT_MUTED, false, true);

        // Rows set hoverTip while they draw, so it is cleared first; it is shown only while the
        // pointer is inside the content area.
        Widget.hoverTip = null;
        scissor(contentX() - 2, contentY(), contentW() + 4, contentH());
        if (!searching() && page == Page.COLUMNS) {
            drawColumns(mouseX, mouseY);
        } else {
            int y = contentY() - scroll;
            newLabels();
            long sinceFlash = System.currentTimeMillis() - flashStart;
            for (Widget wd : widgets) {
                // Positions are assigned on every frame, and click hit tests use them, so rows
                // cannot be clicked before their first draw. Each depth level indents by 10 units.
                wd.x = contentX() + 4 + wd.depth * 10;
                wd.y = y;
                wd.w = contentW() - 8 - wd.depth * 10;
                // Headers and notes get no background. Other rows get a card whose alpha is 255 ×
                // menuOpacity / 100, drawn only for the hovered row unless opacity is at least 90.
                if (!wd.isHeader() && !wd.isNote()) {
                    boolean over = Draw.inside(mouseX, mouseY, contentX() + wd.depth * 10, y,
                            contentW() - wd.depth * 10, wd.height() - 2);
                    int alpha = Math.round(255 * config().menuOpacity / 100f);
                    int card = over ? Draw.SURFACE_HOVER : (alpha << 24) | 0x1E1E23;
                    if (over || config().menuOpacity >= 90) {
                        a(contentX() + wd.depth * 10, y, contentX() + contentW(), y + wd.height() - 2,
                                card);
                    }
                }
                // wave = 0.5 - 0.5·cos(t / 2400 · 6π) gives three pulses, multiplied by a linear
                // fade to 0 and a maximum alpha of 110. At t = 400 the wave is 1 and the fade
                // 0.833, so alpha is 91.
                if (flashLabel != null && sinceFlash < FLASH_MS && wd.label().equals(flashLabel)) {
                    double wave = 0.5 - 0.5 * Math.cos(sinceFlash / (double) FLASH_MS * Math.PI * 6);
                    int alpha = (int) (wave * (1 - sinceFlash / (double) FLASH_MS) * 110);
                    Draw.roundedRect(wd.x - 4, y, wd.x + wd.w + 2,
                            y + wd.height() - 1, 3, (alpha << 24) | (Draw.ACCENT & 0xFFFFFF));
                }
                wd.draw(CleanFont.get(), mouseX, mouseY);
                y += wd.height();
            }
        }
        // Clipping ends before the scrollbar, version text, grip and tooltip are drawn, so those
        // are not cut to the content area.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        drawScrollbar(mouseX, mouseY);
        CleanFont.get().a("v1.0.1", px + 12, py + panelH - 13, Draw.TRACK, Draw.menuShadow);
        drawGrip(mouseX, mouseY);
        if (Widget.hoverTip != null && Draw.inside(mouseX, mouseY, contentX(), contentY(),
                contentW(), contentH())) {
            Draw.tooltip(CleanFont.get(), Widget.hoverTip, mouseX, mouseY, l, m);
        }
        // The animation matrix was pushed inside the scale matrix, so it is popped first.
        if (animating) GL11.glPopMatrix();
        GL11.glPopMatrix();
        if (sliding) {
            game.previewTab(res);
        }

        if (config().sessionHud && hudInFront && tour < 0) {
            game.sessionHud().drawAt(config().hudX, config().hudY);
        }

        // During the tour the page previews are skipped and the tour is drawn instead, with the
        // same menuK scale so its spots line up with the panel.
        if (tour < 0) drawPagePreview(res);
        if (tour >= 0) {
            GL11.glPushMatrix();
            GL11.glScalef(menuK, menuK, 1f);
            drawTour(mouseX, mouseY);
            GL11.glPopMatrix();
        }
    }

    /**
     * Text that fits is drawn normally. Otherwise it is scaled to width divided by its width, but
     * never below 0.7. At 0.7, characters are removed until the text plus "..." fits. The scaled
     * text is centred on an 8-unit line. For a width of 72, text 90 wide draws at 0.8 uncut, while
     * text 120 wide is cut at 0.7.
     */
    private void drawFitted(String text, int x, int y, int width, int color) {
        int w = CleanFont.get().a(text);
        if (w <= width) {
            CleanFont.get().a(text, x, y, color, Draw.menuShadow);
            return;
        }
        float scale = Math.max(0.7f, width / (float) w);
        String s = text;
        if (w * scale > width) {
            while (s.length() > 1 && CleanFont.get().a(s + "...") * scale > width) {
                s = s.substring(0, s.length() - 1);
            }
            s = s.trim() + "...";
        }
        GL11.glPushMatrix();
        GL11.glTranslatef(x, y + (8 - 8 * scale) / 2f, 0);
        GL11.glScalef(scale, scale, 1);
        CleanFont.get().a(s, 0, 0, color, Draw.menuShadow);
        GL11.glPopMatrix();
    }

    /**
     * Drops characters from the front, so the most recently typed end of the query stays visible.
     */
    private String fitLeft(String text, int width) {
        String s = text;
        while (s.length() > 0 && CleanFont.get().a(s) > width) s = s.substring(1);
        return s;
    }

    /**
     * Offset of the grab point inside the scrollbar thumb while dragging, -1 when not dragging.
     */
    private int barGrab = -1;
    /**
     * The shown column under a press that has not yet become a drag. On release it is toggled
     * unless it became dragCol first.
     */
    private Column pressCol;

    private Column dragCol;
    /**
     * pressY is where the press started, for the 3-unit drag threshold. dragGrab is the grab
     * offset within the row, and dragMouseY the latest pointer y while dragging.
     */
    private int pressY, dragGrab, dragMouseY;

    private int barX() {
        return px + PANEL_W - 6;
    }

    /**
     * Thumb length is visible² / total with a 12-unit minimum: 200 visible of 800 gives 50. It is
     * called only when scrollable(), so total is larger than visible.
     */
    private int barH() {
        int total = contentHeight(), visible = contentH();
        return Math.max(12, visible * visible / total);
    }

    /**
     * The thumb moves in proportion to scroll: with visible 200, thumb 50 and scroll 300 of a 600
     * maximum, the thumb top is 75 below contentY().
     */
    private int barY() {
        int total = contentHeight(), visible = contentH();
        return contentY() + (visible - barH()) * scroll / Math.max(1, total - visible);
    }

    private boolean scrollable() {
        return contentHeight() > contentH();
    }

    private boolean overBar(int mouseX, int mouseY) {
        return scrollable()
                && Draw.inside(mouseX, mouseY, barX() - 3, contentY(), 8, contentH());
    }

    /**
     * The inverse of barY(): the thumb top, clamped to the track, is mapped back to scroll. A
     * thumb top 75 down a 150-unit track with 600 of overflow gives scroll 300.
     */
    private void dragBarTo(int top) {
        int total = contentHeight(), visible = contentH();
        int room = Math.max(1, visible - barH());
        int y = Math.max(0, Math.min(room, top - contentY()));
        scroll = Math.round((float) (y * (total - visible)) / room);
    }

    /**
     * Draws nothing when the content fits. Otherwise the thumb widens from 2 to 4 units while
     * hovered or grabbed and takes the accent colour while grabbed.
     */
    private void drawScrollbar(int mouseX, int mouseY) {
        if (!scrollable()) return;
        int x = barX();
        boolean active = barGrab >= 0 || overBar(mouseX, mouseY);
        int w = active ? 4 : 2;
        int bx = x - (w - 2) / 2 - (active ? 1 : 0);
        Draw.roundedRect(bx, contentY(), bx + w, contentY() + contentH(), 1, Draw.SURFACE_RAISED);
        Draw.roundedRect(bx, barY(), bx + w, barY() + barH(), 1,
                barGrab >= 0 ? Draw.ACCENT : active ? Draw.TEXT : Draw.TEXT_MUTED);
    }

    /**
     * The game mode whose column list the editor changes. The constructor sets it, a click on the
     * mode row cycles it, and each change is passed to game.previewMode.
     */
    private GameMode columnsMode = GameMode.BEDWARS;

    private List<Column> modeColumns() {
        return config().columnsFor(columnsMode);
    }

    /**
     * Columns shown for the mode come first in their configured order, then every other column in
     * enum order. In RANKED, only columns whose ranked() is true are offered. Row positions below
     * modeColumns().size() are therefore exactly the shown columns, which is why drags clamp to
     * that range.
     */
    private List<Column> columnOrder() {
        List<Column> order = new ArrayList<>(modeColumns());
        for (Column c : Column.values()) {
            if (!order.contains(c) && (columnsMode != GameMode.RANKED || c.ranked())) {
                order.add(c);
            }
        }
        return order;
    }

    /**
     * The column being dragged leaves a highlighted gap in its slot and is drawn again, lifted, at
     * the pointer minus the grab offset. That position is clamped to the block of shown rows: with
     * 5 shown and listTop 100 it stays between 100 and 160.
     */
    private void drawColumns(int mouseX, int mouseY) {
        int y = contentY() - scroll;
        CleanFont.get().a(t("columns.mode"), contentX(), y + 5, Draw.TEXT, Draw.menuShadow);
        Widget.button(CleanFont.get(), t("mode." + columnsMode.name()) + "  >",
                contentX() + contentW() - 92, y + 2, Draw.inside(mouseX, mouseY,
                        contentX() + contentW() - 92, y + 2, 92, 14),
                false);
        y += MODE_ROW;
        int listTop = y;

        for (Column column : columnOrder()) {
            if (column == dragCol) {
                Draw.roundedRect(contentX() - 4, y, contentX() + contentW(),
                        y + COLUMN_ROW - 2, 2, Draw.SURFACE_HOVER);
                y += COLUMN_ROW;
                continue;
            }
            drawColumnRow(column, y, mouseX, mouseY, false);
            y += COLUMN_ROW;
        }

        if (dragCol != null) {
            int rows = modeColumns().size();
            int fy = Math.max(listTop, Math.min(listTop + (rows - 1) * COLUMN_ROW,
                    dragMouseY - dragGrab));
            drawColumnRow(dragCol, fy, mouseX, mouseY, true);
        }
    }

    /**
     * Only shown columns get the "::" handle and the arrows. The arrows sit at contentW - 30 and
     * contentW - 14, which match the hit boxes in clickColumns() at arrows and arrows + 16. NAME
     * gets an always-shown suffix.
     */
    private void drawColumnRow(Column column, int y, int mouseX, int mouseY, boolean lifted) {
        boolean shown = modeColumns().contains(column);
        int x = contentX();
        boolean locked = column == Column.NAME;
        if (lifted) {
            Draw.roundedRect(x - 5, y - 1, x + contentW() + 1, y + COLUMN_ROW - 1, 2, Draw.ACCENT);
        }
        a(x - 4, y, x + contentW(), y + COLUMN_ROW - 2, lifted ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);

        if (shown && !lifted) {
            CleanFont.get().a("::", x + contentW() - 44, y + 3, Draw.TEXT_MUTED, Draw.menuShadow);
        }
        Draw.roundedRect(x, y + 2, x + 10, y + 12, 2,
                shown ? Draw.ACCENT : Draw.TRACK);
        if (shown) CleanFont.get().a("✓", x + 2, y + 3, Draw.ACCENT_INK, Draw.menuShadow);
        String name = column.label() + (locked ? " " + t("ui.always_shown") : "");
        CleanFont.get().a(name, x + 16, y + 4,
                shown ? Draw.TEXT : Draw.TEXT_MUTED, Draw.menuShadow);

        if (shown) {
            arrow("^", contentX() + contentW() - 30, y, mouseX, mouseY);
            arrow("v", contentX() + contentW() - 14, y, mouseX, mouseY);
        }
    }

    private void arrow(String glyph, int x, int y, int mouseX, int mouseY) {
        boolean hover = Draw.inside(mouseX, mouseY, x, y + 1, 13, 12);
        Draw.roundedRect(x, y + 1, x + 13, y + 13, 2, hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        CleanFont.get().a(glyph, x + 4, y + 3, Draw.TEXT, Draw.menuShadow);
    }

    /**
     * Menu units are converted to pixels by res.e() × menuK. The y origin is flipped by
     * subtracting the scaled bottom edge from j.e, because glScissor counts rows from the bottom.
     */
    private void scissor(int x, int y, int w, int h) {
        float scale = new avr(j).e() * menuK;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(Math.round(x * scale), Math.round(j.e - (y + h) * scale),
                Math.round(w * scale), Math.round(h * scale));
    }

    /**
     * Only subpages have the back link, and its width follows the same "< Parent" text the header
     * draws.
     */
    private boolean overBack(int mouseX, int mouseY) {
        return page.parent != null
                && Draw.inside(mouseX, mouseY, contentX() - 2, py + 5,
                        CleanFont.get().a("< " + page.parent.title()) + 4, 14);
    }

    private int resetX() {
        return px + PANEL_W - 12 - RESET_W;
    }

    private boolean overReset(int mouseX, int mouseY) {
        return Draw.inside(mouseX, mouseY, resetX(), py + 6, RESET_W, 14);
    }

    /**
     * Each page resets only its own part of the config. COMMANDS, PRESETS, PRESET_EDIT and
     * WHATS_NEW reset nothing; TAGS only turns the provider back on; FLAGGER turns both of its
     * switches on; every alert subpage resets all alert settings. LOOK is the one page that
     * reaches the default branch, which also re-applies the accent. The page is rebuilt
     * afterwards, which resets scroll.
     */
    private void resetPage() {
        switch (page) {
            case GENERAL: config().resetGeneral(); break;
            case COMMANDS: case PRESETS: case PRESET_EDIT: case WHATS_NEW: break;
            case TAB: config().resetTab(); break;
            case COLUMNS: config().resetColumns(); break;
            case HIGHLIGHT: config().resetHighlight(); break;
            case SESSION: config().resetSession(); break;
            case TIMERS: config().resetTimers(); break;
            case PINNED: config().resetPinned(); break;
            case THREAT: config().resetThreat(); break;
            case TAGS: config().urchinEnabled = true; break;
            case FLAGGER: config().flagger = true; config().flaggerChat = true; break;
            case ALERTS: case CHAT_ALERT: case PARTY_ALERT: case ALERT_STYLE:
                config().resetAlerts(); break;
            case NOTIFY: config().resetNotify(); break;
            case SOUNDS: config().resetSounds(); break;
            case CHAT: config().resetChat(); break;
            case LAYOUT: config().resetLayout(); break;
            default:
                config().resetLook();
                game.setAccent(Accent.named(config().accent));
                break;
        }
        build();
    }

    /**
     * Which area a tour step highlights; CENTER has no rectangle, so the whole screen is dimmed.
     */
    private enum Spot { CENTER, PREVIEW, SIDEBAR, SEARCH, CONTENT, RESET }

    private static final class TourStep {
        final Page page;
        final Spot spot;
        TourStep(Page page, Spot spot) {
            this.page = page;
            this.spot = spot;
        }
    }

    /**
     * Twelve steps whose index picks the text keys "tour.N.title" and "tour.N.text". The last two
     * steps both show GENERAL with no highlight, so they differ only in text.
     */
    private static final TourStep[] TOUR = {
            new TourStep(Page.GENERAL, Spot.CENTER),
            new TourStep(Page.TAB, Spot.PREVIEW),
            new TourStep(Page.TAB, Spot.SIDEBAR),
            new TourStep(Page.TAB, Spot.SEARCH),
            new TourStep(Page.COLUMNS, Spot.CONTENT),
            new TourStep(Page.HIGHLIGHT, Spot.CONTENT),
            new TourStep(Page.ALERTS, Spot.CONTENT),
            new TourStep(Page.TAGS, Spot.CONTENT),
            new TourStep(Page.LOOK, Spot.CONTENT),
            new TourStep(Page.LOOK, Spot.RESET),
            new TourStep(Page.GENERAL, Spot.CENTER),
            new TourStep(Page.GENERAL, Spot.CENTER),
    };

    private static final int BUBBLE_W = 176;

    private static final int TOUR_BUTTON_W = 50;
    /**
     * The last non-null bounds from game.previewTab(), in full-scale coordinates; the PREVIEW spot
     * converts them into menu units.
     */
    private int[] previewBounds;

    /**
     * Current tour step, -1 when no tour is running. While it is 0 or more, clicks and keys go
     * only to the tour handlers.
     */
    private int tour = -1;
    private long tourStepAt;

    void showTourStep(int step) {
        tourStep(step);
    }

    /**
     * Clears the search first, because build() would otherwise show results instead of the step's
     * page.
     */
    void startTutorial() {
        query.setLength(0);
        searchFocused = false;
        tourStep(0);
    }

    /**
     * A negative step is held at 0, so Back on the first step stays there. Any step past the end
     * finishes the tour and opens GENERAL. Steps set page directly instead of calling open(), so
     * lastInSection and the search state are left as they are.
     */
    private void tourStep(int step) {
        if (step < 0) step = 0;
        if (step >= TOUR.length) {
            tour = -1;
            open(Page.GENERAL);
            return;
        }
        tour = step;
        tourStepAt = System.currentTimeMillis();
        page = TOUR[step].page;
        if (j != null) build();
    }

    /**
     * Returns {x, y, width, height} in menu units. PREVIEW converts previewBounds with 3 units of
     * padding and clamps it to l and m; without bounds it uses a band above the panel, py - 6 tall
     * but at least 20. SIDEBAR, SEARCH, CONTENT and RESET pad the matching panel areas by a few
     * units.
     */
    private int[] spotRect(Spot spot) {
        switch (spot) {
            case PREVIEW: {
                int[] b = previewBounds;
                if (b == null) return new int[] {l / 2 - PANEL_W / 2, 2, PANEL_W,
                        Math.max(20, py - 6)};
                int x = Math.round(b[0] / menuK) - 3, y = Math.round(b[1] / menuK) - 3;
                return new int[] {Math.max(1, x), Math.max(1, y),
                        Math.min(l - 2, Math.round(b[2] / menuK) + 6),
                        Math.min(m - 2, Math.round(b[3] / menuK) + 6)};
            }
            case SIDEBAR: return new int[] {px + 3, sidebarTop() - 2,
                    SIDEBAR_W - 4, panelH - (sidebarTop() - py) - 14};
            case SEARCH: return new int[] {px + 3, py + TOP_BAR - 2,
                    SIDEBAR_W - 4, SEARCH_H};
            case CONTENT:
                return new int[] {contentX() - 5, contentY() - 3, contentW() + 10, contentH() + 4};
            case RESET: return new int[] {resetX() - 3, py + 3, RESET_W + 6, 20};
            default: return null;
        }
    }

    /**
     * The dimming is drawn as four rectangles around the spot, so the spot itself stays clear. The
     * outline's alpha pulses between 120 and 255 with sin(t / 260 ms), a period of about 1.63 s.
     * The bubble slides up 6 units over 220 ms. Its final rectangle is stored in `bubble`, which
     * tourClick() uses, so clicks match the last drawn frame.
     */
    private void drawTour(int mouseX, int mouseY) {
        TourStep step = TOUR[tour];
        int[] spot = spotRect(step.spot);

        int dim = 0xB0000000;
        float in = Math.min(1f, (System.currentTimeMillis() - tourStepAt) / 220f);
        if (spot == null) {
            a(0, 0, l, m, dim);
        } else {
            int x1 = spot[0], y1 = spot[1], x2 = spot[0] + spot[2], y2 = spot[1] + spot[3];
            a(0, 0, l, y1, dim);
            a(0, y2, l, m, dim);
            a(0, y1, x1, y2, dim);
            a(x2, y1, l, y2, dim);

            double pulse = 0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 260.0);
            int ring = ((int) (120 + pulse * 135) << 24) | (Draw.ACCENT & 0xFFFFFF);
            a(x1 - 1, y1 - 1, x2 + 1, y1, ring);
            a(x1 - 1, y2, x2 + 1, y2 + 1, ring);
            a(x1 - 1, y1, x1, y2, ring);
            a(x2, y1, x2 + 1, y2, ring);
        }

        String title = t("tour." + tour + ".title");
        List<String> lines = CleanFont.get().c(t("tour." + tour + ".text"), BUBBLE_W - 16);
        // 34 units of header, 10 per wrapped line, then 30 for spacing and buttons: three lines
        // give 94.
        int bh = 34 + lines.size() * 10 + 8 + 14 + 8;
        int[] at = bubbleAt(spot, bh);
        int bx = at[0];
        int by = at[1] + Math.round((1f - in) * 6);
        Draw.roundedRect(bx, by, bx + BUBBLE_W, by + bh, 4, Draw.SURFACE_SOLID);
        Draw.roundedRect(bx, by, bx + BUBBLE_W, by + 2, 1, Draw.ACCENT);
        CleanFont.get().a(I18n.t("tour.count", tour + 1, TOUR.length),
                bx + 8, by + 8, Draw.TEXT_MUTED, Draw.menuShadow);

        drawProgressDots(bx + BUBBLE_W - 8, by + 10);

        CleanFont.get().a("§l" + title, bx + 8, by + 22, Draw.TEXT, Draw.menuShadow);
        for (int i = 0; i < lines.size(); i++) {
            CleanFont.get().a(lines.get(i), bx + 8, by + 36 + i * 10, 0xFFC8C8CE, Draw.menuShadow);
        }

        int buttonsY = by + bh - 22;
        // On the last step the primary button finishes and the skip link is hidden; tourClick()
        // uses the same test.
        boolean last = tour == TOUR.length - 1;
        tourButton(last ? t("tour.finish") : t("tour.next"),
                bx + BUBBLE_W - 8 - TOUR_BUTTON_W, buttonsY, mouseX, mouseY, true);
        if (tour > 0) {
            tourButton(t("tour.back"),
                    bx + BUBBLE_W - 8 - TOUR_BUTTON_W * 2 - 4, buttonsY, mouseX, mouseY, false);
        }
        if (!last) {
            String skip = t("tour.skip");
            boolean hover = Draw.inside(mouseX, mouseY, bx + 6, buttonsY,
                    CleanFont.get().a(skip) + 4, 14);
            CleanFont.get().a(skip, bx + 8, buttonsY + 3,
                    hover ? Draw.TEXT : Draw.TEXT_MUTED, Draw.menuShadow);
        }

        bubble = new int[] {bx, by, BUBBLE_W, bh};
    }

    private int[] bubble = {0, 0, 0, 0};

    /**
     * One 3-unit dot per step, 5 units apart, ending 5 left of `right`. The current step is in the
     * accent colour, earlier steps muted, later ones in track colour.
     */
    private void drawProgressDots(int right, int y) {
        int n = TOUR.length;
        for (int i = 0; i < n; i++) {
            int x = right - (n - i) * 5;
            a(x, y, x + 3, y + 3,
                    i == tour ? Draw.ACCENT : i < tour ? Draw.TEXT_MUTED : Draw.TRACK);
        }
    }

    /**
     * The primary button is always accent-coloured and gets a translucent white overlay on hover;
     * the secondary one only changes its surface colour.
     */
    private void tourButton(String text, int x, int y, int mouseX, int mouseY, boolean primary) {
        boolean hover = Draw.inside(mouseX, mouseY, x, y, TOUR_BUTTON_W, 14);
        Draw.roundedRect(x, y, x + TOUR_BUTTON_W, y + 14, 3,
                primary ? Draw.ACCENT : hover ? Draw.SURFACE_HOVER : Draw.SURFACE_RAISED);
        if (primary && hover) {
            Draw.roundedRect(x, y, x + TOUR_BUTTON_W, y + 14, 3, 0x30FFFFFF);
        }
        Draw.fitted(CleanFont.get(), text, x + 2, y + 3, TOUR_BUTTON_W - 4,
                primary ? Draw.ACCENT_INK : Draw.TEXT, false, true);
    }

    /**
     * Tries right of the spot, left of it, centred below and centred above. y is clamped to stay 4
     * units inside the screen, and a spot is rejected when the bubble would leave the screen
     * sideways or overlap the highlight. If none fits, or there is no spot, the bubble is centred.
     */
    private int[] bubbleAt(int[] spot, int bh) {
        if (spot != null) {
            int sx = spot[0], sy = spot[1], sw = spot[2], sh = spot[3];
            int[][] options = {
                    {sx + sw + 8, sy},
                    {sx - BUBBLE_W - 8, sy},
                    {sx + (sw - BUBBLE_W) / 2, sy + sh + 8},
                    {sx + (sw - BUBBLE_W) / 2, sy - bh - 8},
            };
            for (int[] o : options) {
                int x = o[0], y = Math.max(4, Math.min(o[1], m - bh - 4));
                if (x < 4 || x + BUBBLE_W > l - 4) continue;
                if (y + bh <= sy || y >= sy + sh || x + BUBBLE_W <= sx || x >= sx + sw) {
                    return new int[] {x, y};
                }
            }
        }
        return new int[] {(l - BUBBLE_W) / 2, (m - bh) / 2};
    }

    /**
     * Uses the same geometry as drawTour(). Next on the last step calls tourStep(TOUR.length),
     * which ends the tour; Back exists only after step 0; Skip exists only before the last step.
     */
    private void tourClick(int mouseX, int mouseY) {
        int bx = bubble[0], by = bubble[1], bh = bubble[3];
        int buttonsY = by + bh - 22;
        boolean last = tour == TOUR.length - 1;
        if (Draw.inside(mouseX, mouseY, bx + BUBBLE_W - 8 - TOUR_BUTTON_W, buttonsY,
                TOUR_BUTTON_W, 14)) {
            tourStep(tour + 1);
        } else if (tour > 0 && Draw.inside(mouseX, mouseY,
                bx + BUBBLE_W - 8 - TOUR_BUTTON_W * 2 - 4, buttonsY, TOUR_BUTTON_W, 14)) {
            tourStep(tour - 1);
        } else if (!last && Draw.inside(mouseX, mouseY, bx + 6, buttonsY,
                CleanFont.get().a(t("tour.skip")) + 4, 14)) {
            tourStep(TOUR.length);
        }
    }

    /**
     * Enter, keypad Enter, Right and Space go forward; Left and Backspace go back; Escape ends the
     * tour. Other keys are ignored.
     */
    private void tourKey(int keyCode) {
        if (keyCode == Keyboard.KEY_RETURN
                || keyCode == Keyboard.KEY_NUMPADENTER
                || keyCode == Keyboard.KEY_RIGHT
                || keyCode == Keyboard.KEY_SPACE) {
            tourStep(tour + 1);
        } else if (keyCode == Keyboard.KEY_LEFT
                || keyCode == Keyboard.KEY_BACK) {
            tourStep(tour - 1);
        } else if (keyCode == Keyboard.KEY_ESCAPE) {
            tourStep(TOUR.length);
        }
    }

    @Override
    protected void a(int mouseX, int mouseY, int button) throws IOException {
        // Only button 0 is handled. The checks below run in priority order and each one returns,
        // so a hit on an earlier control stops later ones from seeing the click.
        if (button != 0) return;
        if (tour >= 0) {
            tourClick(mouseX, mouseY);
            return;
        }
        if (overGrip(mouseX, mouseY)) {
            resizing = true;
            resizeStartK = menuK;
            resizeStartDist = realDistance(mouseX, mouseY);
            return;
        }
        if (overBar(mouseX, mouseY)) {
            int top = barY();
            // Pressing on the thumb keeps the exact grab offset; pressing elsewhere on the track
            // centres the thumb on the pointer, for example an offset of 25 for a 50-unit thumb.
            barGrab = mouseY >= top && mouseY < top + barH() ? mouseY - top : barH() / 2;
            dragBarTo(mouseY - barGrab);
            return;
        }
        // A reset also tells game the tab changed so the preview redraws with the defaults.
        if (overReset(mouseX, mouseY)) {
            resetPage();
            game.tabChanged();
            return;
        }
        if (overSearch(mouseX, mouseY)) {
            searchFocused = true;
            return;
        }
        // Any click that misses the search box removes its focus, even when the click then hits
        // nothing.
        searchFocused = false;
        if (!searching() && page.parent != null && overBack(mouseX, mouseY)) {
            open(page.parent);
            return;
        }
        List<Section> secs = sections();
        int[] rows = sidebarRows();
        for (int i = 0; i < secs.size(); i++) {
            if (Draw.inside(mouseX, mouseY, px + 6, rows[i], SIDEBAR_W - 12, SECTION_H)) {
                // Returns to the last page opened in the section when it still belongs there;
                // otherwise the section's first page opens.
                Page last = lastInSection.get(secs.get(i).label);
                open(last != null && secs.get(i).pages.contains(last) ? last
                        : secs.get(i).pages.get(0));
                return;
            }
        }
        Section tabSec = sectionOf(page);
        for (int[] tr : tabRects()) {
            if (Draw.inside(mouseX, mouseY, tr[0], tr[1], tr[2], TAB_H)) {
                open(tabSec.pages.get(tr[3]));
                return;
            }
        }
        // Clicks outside the content area are ignored.
        if (!Draw.inside(mouseX, mouseY, contentX(), contentY(), contentW(), contentH())) return;
        if (searching() || page != Page.COLUMNS) {
            // The first row that consumes the click wins and marks its new-feature badge as
            // touched. Otherwise an expander hit toggles the row and rebuilds while keeping the
            // scroll. A click on empty content still calls game.tabChanged().
            for (Widget wd : widgets) {
                if (wd.click(mouseX, mouseY)) {
                    touched(wd);
                    game.tabChanged();
                    return;
                }
                if (wd.overExpander(mouseX, mouseY)) {
                    wd.setExpanded(!wd.expanded());
                    rebuildHere();
                    return;
                }
            }
            game.tabChanged();
            return;
        }

        clickColumns(mouseX, mouseY);
        game.tabChanged();
    }

    /**
     * A click on the mode row cycles GameMode by ordinal and wraps from the last to the first. The
     * arrows move a shown column one step. A press left of the arrows on a shown column is only
     * recorded. A click on a hidden column toggles it at once. A click in the arrow area of a
     * hidden row does nothing.
     */
    private void clickColumns(int mouseX, int mouseY) {
        int y = contentY() - scroll;
        if (mouseY >= y && mouseY < y + MODE_ROW) {
            GameMode[] modes = GameMode.values();
            columnsMode = modes[(columnsMode.ordinal() + 1) % modes.length];
            game.previewMode(columnsMode);
            return;
        }
        y += MODE_ROW;
        for (Column column : columnOrder()) {
            if (mouseY >= y && mouseY < y + COLUMN_ROW) {
                int arrows = contentX() + contentW() - 30;
                boolean shown = modeColumns().contains(column);
                if (shown && Draw.inside(mouseX, mouseY, arrows, y + 1, 13, 12)) {
                    config().moveColumn(columnsMode, column, -1);
                } else if (shown && Draw.inside(mouseX, mouseY, arrows + 16, y + 1, 13, 12)) {
                    config().moveColumn(columnsMode, column, 1);
                } else if (mouseX < arrows && shown) {
                    // Decided on release: a drag reorders, a plain click toggles.
                    pressCol = column;
                    // The press position and grab offset let the drag handler start a drag past 3
                    // units and keep the row under the pointer.
                    pressY = mouseY;
                    dragGrab = mouseY - y;
                } else if (mouseX < arrows) {
                    config().toggleColumn(columnsMode, column);
                }
                return;
            }
            y += COLUMN_ROW;
        }
    }

    /**
     * Once the pointer moves more than 3 units from the press, the press becomes a drag. The
     * target row is round((mouseY - dragGrab - listTop) / 15), clamped to the shown rows: listTop
     * 100, grab 7 and mouseY 142 give 2.33, so row 2. The column moves on every drag event and is
     * saved on release.
     */
    @Override
    protected void a(int mouseX, int mouseY, int button, long timeSinceLastClick) {
        if (pressCol != null && dragCol == null && Math.abs(mouseY - pressY) > 3) {
            dragCol = pressCol;
        }
        if (dragCol != null) {
            dragMouseY = mouseY;
            int listTop = contentY() - scroll + MODE_ROW;
            int rows = modeColumns().size();
            int target = Math.max(0, Math.min(rows - 1,
                    Math.round((mouseY - dragGrab - listTop) / (float) COLUMN_ROW)));
            config().moveColumnTo(columnsMode, dragCol, target);
            game.tabChanged();
            return;
        }
        if (barGrab >= 0) {
            dragBarTo(mouseY - barGrab);
            return;
        }
        // The new scale is the starting scale times the distance ratio, clamped like the saved
        // size: from 1.0 at distance 100, a distance of 110 gives 1.1 and a size of 110. layout()
        // runs only when the whole percentage changes.
        if (resizing) {
            float k = (float) (resizeStartK * realDistance(mouseX, mouseY) / resizeStartDist);
            k = Math.max(minK(new avr(j).e()), Math.min(MAX_K, k));
            int size = Math.round(k * 100);
            if (size != Math.round(menuK * 100)) {
                config().menuSize = size;
                layout();
            }
            return;
        }
        // Drag events not taken by the column editor, scrollbar or grip go to every row.
        for (Widget wd : widgets) wd.drag(mouseX, mouseY);
        game.tabChanged();
    }

    @Override
    protected void b(int mouseX, int mouseY, int state) {
        // A finished drag saves the new order. A press that never became a drag counts as a plain
        // click and toggles the column, so the editor hides a shown column on release.
        if (dragCol != null) {
            game.saveConfig();
        } else if (pressCol != null) {
            config().toggleColumn(columnsMode, pressCol);
            game.tabChanged();
        }
        // All pointer state is cleared whatever was active, and every row is released so sliders
        // stop following the pointer.
        dragCol = null;
        pressCol = null;
        barGrab = -1;
        if (resizing) {
            resizing = false;
            game.saveConfig();
        }
        for (Widget wd : widgets) wd.release();
    }

    @Override
    public void k() throws IOException {
        // Wheel movement scrolls the content by 15 units per notch in either direction and is
        // clamped to the overflow.
        super.k();
        int wheel = Mouse.getEventDWheel();
        int mx = Mouse.getEventX() * l / j.d;
        if (wheel != 0 && mx < px + SIDEBAR_W && sidebarOverflow() > 0) {
            sidebarScroll = Math.max(0, Math.min(sidebarOverflow(),
                    sidebarScroll - Integer.signum(wheel) * 12));
            return;
        }
        if (wheel != 0) {
            int max = Math.max(0, contentHeight() - contentH());
            scroll = Math.max(0, Math.min(max, scroll - Integer.signum(wheel) * 15));
        }
    }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        // While the tour is running it receives every key, including Escape.
        if (tour >= 0) {
            tourKey(keyCode);
            return;
        }
        // A focused search box gets keys first. When searchKey() returns false (for example Escape
        // on an empty query), the key goes on to the rows and then to the navigation below.
        if (searchFocused && searchKey(typedChar, keyCode)) return;
        for (Widget wd : widgets) if (wd.typed(typedChar, keyCode)) return;

        // KEY_F while q() is true, or any letter or digit, focuses the search. A letter or digit
        // is also typed into the query; KEY_F only focuses.
        boolean ctrlF = keyCode == Keyboard.KEY_F && q();
        if (ctrlF || Character.isLetterOrDigit(typedChar)) {
            searchFocused = true;
            if (!ctrlF) searchKey(typedChar, keyCode);
            return;
        }
        // Escape clears a search first, then leaves a subpage, then returns to the screen we
        // came from. Only after that does the default handling run.
        if (keyCode == Keyboard.KEY_ESCAPE && searching()) {
            query.setLength(0);
            build();
            return;
        }
        if (keyCode == Keyboard.KEY_ESCAPE && page.parent != null) {
            open(page.parent);
            return;
        }
        if (keyCode == Keyboard.KEY_ESCAPE && back != null) {
            j.a(back);
            return;
        }
        // Only keys that none of the steps above consumed reach the superclass handler.
        super.a(typedChar, keyCode);
    }

    /**
     * Escape removes focus and clears a non-empty query. Backspace deletes one character. Enter
     * removes focus and clicks the first result 2 units inside its right edge, where its button is
     * drawn. KEY_V while q() is true appends the text from o() without control characters.
     * Printable characters other than DEL and § are added while under 32. The query is then
     * truncated to 32 characters and the results rebuilt.
     */
    private boolean searchKey(char c, int keyCode) {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            searchFocused = false;
            if (query.length() == 0) return false;
            query.setLength(0);
        } else if (keyCode == Keyboard.KEY_BACK) {
            if (query.length() > 0) query.setLength(query.length() - 1);
        } else if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            searchFocused = false;
            if (!widgets.isEmpty() && searching()) {
                widgets.get(0).click(widgets.get(0).x + widgets.get(0).w - 2,
                        widgets.get(0).y + 8);
            }
            // Enter returns before the rebuild below, because the click it just sent may already
            // have opened another page.
            return true;
        } else if (keyCode == Keyboard.KEY_V && q()) {
            String clip = o();
            if (clip != null) {
                query.append(clip.replaceAll("[\\p{Cntrl}]", "").trim());
            }
        } else if (c >= 32 && c != 0x7F && c != '§' && query.length() < 32) {
            query.append(c);
        } else {
            return false;
        }
        if (query.length() > 32) query.setLength(32);
        build();
        return true;
    }

    @Override
    public boolean d() {
        return false;
    }

    @Override
    public void m() {
        // On close a CUSTOM accent is committed through game.setAccent, the badges are marked seen
        // if the what's-new page was visited, the preview mode goes back to BEDWARS and the config
        // is saved.
        if (Accent.current() == Accent.CUSTOM) game.setAccent(Accent.CUSTOM);
        if (sawWhatsNew) config().newBadgesSeen = "1.0.1";
        game.previewMode(GameMode.BEDWARS);
        game.saveConfig();
    }
}
