package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.config.Theme;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.session.MonthlyStats;
import fr.elnonia.core.session.SessionTracker;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import unnamed.ave;
import unnamed.avn;
import unnamed.axu;
import unnamed.bfl;

/**
 * The small panel showing your stats since you joined: elapsed time, FKDR, wins/losses,
 * winstreak and beds broken, plus optional stars, monthly and ping lines.
 *
 * The panel is drawn by Draw.panel() as a backdrop rectangle behind the text, tinted
 * with the colour of your chosen theme.
 *
 * CAN BE MOVED:
 * drawAt(x, y) lets you draw it at another position (e.g. from a layout preview).
 * draw() uses the positions saved in the settings (config.hudX, config.hudY).
 */
public final class SessionHud {

    /**
     * PAD is the inner margin on each side, and LINE is the step between text lines. Both are in
     * unscaled pixels.
     */
    private static final int PAD = 4;
    private static final int LINE = 10;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final Supplier<SessionTracker> session; // read per frame
    private final BooleanSupplier ranked;
    private final RemoteFlags flags;
    private MonthlyStats monthly;

    SessionHud(LookoutConfig config, LobbyReader lobby, Supplier<SessionTracker> session,
               BooleanSupplier ranked, RemoteFlags flags) {
        this.config = config;
        this.lobby = lobby;
        this.session = session;
        this.ranked = ranked;
        this.flags = flags;
    }

    // Feeds the "+N✫" stars line with the stars gained this session; 0 → nothing.
    private IntSupplier starsGained = () -> 0;
    /**
     * With no supplier installed the stars line never appears.
     */
    void useStarsGained(IntSupplier s) { this.starsGained = s; }

    /**
     * Returning null lets compact() drop the line, so a disabled toggle or no stars gained leaves
     * no gap.
     */
    private String starsLine(int gained) {
        return !config.sessionStars || gained <= 0 ? null
                : "\u00A77" + I18n.t("session.stars") + " \u00A76+" + gained + "\u272B";
    }

    /** Supplies the cached monthly totals. */
    void useMonthly(MonthlyStats m) { this.monthly = m; }

    void draw() {
        // The session panel: on whenever enabled, you're in Bedwars and the remote flag allows it.
        if (!config.sessionHud || !lobby.inBedwars() || !flags.allowed("session_hud")) return;
        drawAt(config.hudX, config.hudY);
    }

    /** Draws the panel anchored at (x, y). Public so a layout preview can render it at a
     *  candidate position. */
    public void drawAt(int x, int y) {
        avn font = CleanFont.of("session");
        String[] lines = lines();
        // hudScale is a percent: 100 draws at base size and 150 at 1.5x.
        float scale = config.hudScale / 100f;
        // Draw the base-size block inside a scaled matrix.
        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(scale, scale, 1f);
        // Panel and text use unscaled coordinates relative to (x, y). width() and height() scale
        // the same base sizes by hudScale, so they match what is drawn. For example, 4 lines are 4
        // * 10 + 8 - 2 = 46 pixels high before scaling.
        Draw.panel(baseWidth(font, lines), baseHeight(lines), config.hudCornerRadius, config.theme().tint, config.hudOpacity);
        for (int i = 0; i < lines.length; i++) Draw.hud(font, lines[i], PAD, PAD + i * LINE, 0xFFFFFFFF, config.textShadow);
        bfl.F();
    }

    /** Width of the panel as drawn, after scaling. */
    public int width() { return Math.round(baseWidth(CleanFont.of("session"), lines()) * config.hudScale / 100f); }
    /** Height of the panel as drawn, after scaling. */
    public int height() { return Math.round(baseHeight(lines()) * config.hudScale / 100f); }
    /** Unscaled content width. */
    public int baseWidth() { return baseWidth(CleanFont.of("session"), lines()); }
    /**
     * The widest line plus PAD on both sides; an empty list gives 8.
     */
    private static int baseWidth(avn font, String[] lines) {
        int w = 0;
        for (String l : lines) w = Math.max(w, font.a(l));
        return w + PAD * 2;
    }
    // Derived from the line list: one LINE per line plus the padding.
    private static int baseHeight(String[] lines) { return lines.length * LINE + PAD * 2 - 2; }

    /**
     * True while a settings, placement or layout-edit screen is open, or capture is on. lines()
     * then ignores live session data.
     */
    private static boolean demo() {
        axu s = ave.A().m;
        return s instanceof SettingsScreen || s instanceof PlacementScreen
            || s instanceof EditLayoutScreen || DevCapture.ENABLED;
    }

    private String[] lines() {
        // A fixed full sample while a settings or layout screen is open (or capturing), so the preview shows every stat.
        if (demo()) return compact(new String[]{
            "\u00A7" + titleCode() + "\u00A7l" + I18n.t("session.title") + " \u00A78- \u00A771h24",
            "\u00A77" + I18n.t("column.FKDR") + " \u00A764.25 \u00A78(\u00A7f17\u00A78/\u00A7f4\u00A78)",
            "\u00A77" + I18n.t("column.RBW_WLR") + " \u00A7a6\u00A78/\u00A7c2 \u00A77" + I18n.t("column.WS") + " \u00A7f3 \u00A78(" + I18n.t("session.best") + " \u00A7f5\u00A78)",
            "\u00A77" + I18n.t("session.beds") + " \u00A7f9",
            starsLine(2),
            config.monthlyStats ? monthLine(2.84, 1.12) : null,
            // The preview shows the Ping row even before SelfPing has a reading, unless the
            // separate ping panel shows it.
            config.showPing && !config.pingPanel ? pingLine(42) : null,
        });
        // The tracker is fetched on each call, so a replaced tracker shows on the next frame. In
        // the title, Ranked takes precedence over the mode label.
        SessionTracker.Snapshot s = session.get().snapshot();
        long elapsed = s.playedMillis;
        return compact(new String[]{
            "\u00A7" + titleCode() + "\u00A7l" + I18n.t("session.title") + (ranked.getAsBoolean() ? " \u00A77(Ranked)" : (modeLabel.get() != null ? " \u00A77(" + modeLabel.get() + ")" : "")) + " \u00A78- \u00A77" + minutes(elapsed),
            "\u00A77" + I18n.t("column.FKDR") + " \u00A7" + StatColors.fkdr(s.fkdr()) + String.format(Locale.ROOT, "%.2f", s.fkdr()) + " \u00A78(\u00A7f" + s.finalKills + "\u00A78/\u00A7f" + s.finalDeaths + "\u00A78)",
            "\u00A77" + I18n.t("column.RBW_WLR") + " \u00A7a" + s.wins + "\u00A78/\u00A7c" + s.losses + " \u00A77" + I18n.t("column.WS") + " \u00A7f" + s.winstreak + (s.bestStreak > s.winstreak ? " \u00A78(" + I18n.t("session.best") + " \u00A7f" + s.bestStreak + "\u00A78)" : ""),
            "\u00A77" + I18n.t("session.beds") + " \u00A7f" + s.bedsBroken,
            starsLine(starsGained.getAsInt()),
            (config.monthlyStats && monthly != null && monthly.hasGames())
                ? monthLine(monthly.fkdr(), monthly.wlr()) : null,
            // Ping only once SelfPing has a reading; off toggles drop the line in compact().
            config.showPing && !config.pingPanel && SelfPing.ms() > 0 ? pingLine(SelfPing.ms()) : null,
        });
    }

    /** The coloured ping line, shared by the live and preview paths. */
    private static String pingLine(int ms) {
        // The live path passes only values above 0, meaning a reading exists.
        return "\u00A77" + I18n.t("column.PING") + " \u00A7" + StatColors.ping(ms) + ms + " ms";
    }

    /** The colored "Month FKDR | WLR" line, shared by the live and preview paths. */
    private static String monthLine(double fkdr, double wlr) {
        // Locale.ROOT keeps the decimal point a dot in every locale, so the line shows 2.84 and
        // never 2,84.
        return "\u00A77" + I18n.t("session.month") + " \u00A7" + StatColors.fkdr(fkdr) + String.format(Locale.ROOT, "%.2f", fkdr) + " \u00A78| \u00A7" + StatColors.wlr(wlr) + String.format(Locale.ROOT, "%.2f", wlr);
    }

    // Drop the lines switched off (null) so the panel shrinks to just what's shown.
    private static String[] compact(String[] lines) {
        // Order is kept and only nulls are removed. The title, FKDR, wins/losses and beds lines
        // are never null, so at least four lines remain.
        List<String> out = new ArrayList<String>();
        for (String l : lines) if (l != null) out.add(l);
        return out.toArray(new String[0]);
    }

    private static String minutes(long ms) {
        // Whole minutes, truncated: 59 gives "59m", 60 gives "1h00" and 84 gives "1h24".
        long m = ms / 60000;
        return m >= 60 ? (m / 60) + "h" + String.format(Locale.ROOT, "%02d", m % 60) : m + "m";
    }

    /** Supplies the active game mode's label for the title, or null to show nothing extra.
     *  Ranked shows "(Ranked)" instead. */
    private Supplier<String> modeLabel = () -> null;
    /**
     * With no supplier installed the title shows no mode.
     */
    void useModeLabel(Supplier<String> m) { this.modeLabel = m; }

    /** Title tint: Glass paints in the live accent colour; the fixed themes use their own constant. */
    private char titleCode() {
        Theme t = config.theme();
        // Glass reads the accent on every call, so an accent change shows on the next frame.
        return t == Theme.GLASS ? Accent.current().chatCode() : t.titleCode;
    }
}
