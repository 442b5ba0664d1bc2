/*
 * Runs a scripted screenshot pass driven by the tick count: from tick START, each block of STEP
 * ticks is one slot, and slot n handles SHOTS[n]. At a slot's first tick the entry opens a screen
 * or changes settings. Three ticks before its end the frame is saved as a PNG named by language
 * and entry, and at its last tick temporary changes to GUI scale or highlight flags are undone.
 * The user's language, accent and Tab layout are saved before the first slot and put back in the
 * slot after the last entry. All state is static, so one pass runs per process.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.game.gui.Draw;
import java.util.Locale;

import unnamed.ave;
import unnamed.avj;
import unnamed.avr;
import unnamed.axu;

/**
 * Development screenshot capture, switched on with {@code -Dlookout.dev.capture=true}: walks a
 * list of screens (or the ones named in {@code lookout.dev.shots}) and saves one PNG per screen
 * to the game directory.
 */
final class DevCapture {

    /**
     * Boolean.getBoolean is true only when the system property equals "true", ignoring case; it is
     * read once when the class loads.
     */
    static final boolean ENABLED = Boolean.getBoolean("lookout.dev.capture");

    private DevCapture() {}

    /**
     * -1 means no scale is saved; arrangeLayout fills it and the last tick of the slot puts it
     * back.
     */
    private static int savedScale = -1;

    /** Lay the Edit HUD editor out at a believable place before we shoot it. */
    private static void arrangeLayout(LookoutGame game, ave mc) {
        // Saved before being overwritten so tick can restore it at the end of the slot.
        savedScale = mc.t.aL;
        mc.t.aL = 2; // a real-looking GUI scale behind the screenshot
        LookoutConfig c = game.config();
        c.tabY = 6;
        c.hudX = 8;
        c.hudY = 8;
        c.pingX = 8;
        c.pingY = 112;
        c.timersX = 8;
        c.timersY = 140;
        c.teamX = 8;
        c.teamY = 300;
        c.upgradesX = 8;
        c.upgradesY = 352;
        // Right hand cluster.
        c.heightX = 792;
        c.heightY = 140;
        c.baseX = 792;
        c.baseY = 166;
        c.enderX = 800;
        c.enderY = 212;
        c.teamChestX = 800;
        c.teamChestY = 262;
        c.partyX = 760;
        c.partyY = 330;
        c.toastX = 742;
        c.toastY = 8;
        c.pinX = 790;
        c.pinY = 410;
        // Called after the coordinates change so the Tab view picks up the new tabY.
        game.tabChanged();
    }

    /** True while capturing. */
    static boolean plainBackground() {
        // Returns the same value as ENABLED, fixed at class load.
        return ENABLED;
    }

    /**
     * An empty or missing lookout.dev.shots selects the built-in list; otherwise the property is
     * split on commas without trimming. Prefixes carry an argument: R: tour step, Q: search text,
     * S: settings page, W: wizard step, L: language code.
     */
    private static final String[] SHOTS = System.getProperty("lookout.dev.shots", "").isEmpty()
            ? "RPT,S:GENERAL,S:TAB,S:COLUMNS,S:THREAT,S:TAGS,S:ALERTS,S:CHAT_ALERT,S:PARTY_ALERT,S:SOUNDS,S:LAYOUT,S:LOOK,S:ALERT_STYLE,S:WHATS_NEW,Q:fkdr,HL,S:HIGHLIGHT,S:SESSION,R:1,R:9,R:10,R:11,W:4,S:PRESETS,W:0,W:1,W:2,W:3,P,T,C,H,FR,S:GENERAL,S:ALERTS,S:COLUMNS,S:LOOK,W:1,P,T,L:es,S:COLUMNS,W:1,T,L:de,S:COLUMNS,W:1,T,L:pt,S:COLUMNS,W:1,T,L:ko,S:COLUMNS,W:1,T,L:ja,S:COLUMNS,W:1,T,L:zh,S:COLUMNS,W:1,T"
            .split(",") : System.getProperty("lookout.dev.shots").split(",");

    /**
     * Example timeline: tick 100 is slot 0 phase 0, tick 139 is slot 0 phase 39, and tick 140
     * starts slot 1.
     */
    private static final int START = 100;
    private static final int STEP = 40;
    /**
     * First part of every file name; only FR and L: entries change it, and it is reset to en when
     * the first slot starts.
     */
    private static String lang = "en";
    /**
     * Besides holding the user's language, a non-null value marks that a capture has started and
     * still needs restoring.
     */
    private static String savedLanguage;
    private static String savedAccent;
    private static String savedTabLayout;

    static void tick(LookoutGame game, int tick) {
        ave mc = ave.A();
        // Java division truncates toward zero, so ticks 61 to 99 give n = 0 with a negative ph;
        // the tick < START test below turns these away.
        int n = (tick - START) / STEP;
        int ph = (tick - START) % STEP;
        if (tick < START || n >= SHOTS.length) {
            // With L entries, slot n == L runs after the list: restoring happens at its phase 0,
            // quitting at phase 20, and only when lookout.dev.quit is true.
            if (n == SHOTS.length && ph == 20 && Boolean.getBoolean("lookout.dev.quit")) {
                mc.m(); // one-shot capture runs: quit when done
            }
            // The savedLanguage check makes the restore run once, and only after a capture began.
            if (n == SHOTS.length && ph == 0 && savedLanguage != null) {
                game.config().language = savedLanguage;
                // The accent is stored as a name, so Accent.named turns it back into the value
                // Draw needs.
                game.config().accent = savedAccent;
                game.config().tabLayout = savedTabLayout;
                Draw.useAccent(Accent.named(savedAccent));
                game.applyLanguage();
                savedLanguage = null;
            }
            return;
        }
        String what = SHOTS[n];

        if (ph == 0) {
            // A null savedLanguage means nothing is saved yet. The first shot keeps the user's
            // language, accent and Tab layout and forces English and AQUA. All three are put back
            // one slot after the last entry.
            if (savedLanguage == null) {
                savedLanguage = game.config().language;
                savedAccent = game.config().accent;
                savedTabLayout = game.config().tabLayout;
                game.config().language = "en";
                game.config().accent = Accent.AQUA.name(); // the default look for the captures
                Draw.useAccent(Accent.AQUA);
                game.applyLanguage();
                lang = "en";
            }
            // The number after R: goes through Integer.parseInt, so a non-numeric entry throws out
            // of tick.
            if (what.startsWith("R:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.a(s);
                s.startTutorial();
                // startTutorial runs before showTourStep so the requested step is shown inside the
                // tour.
                s.showTourStep(Integer.parseInt(what.substring(2)));
            } else if (what.startsWith("Q:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.a(s);
                s.showSearch(what.substring(2));
            } else if (what.equals("HL")) {
                // Show own name and team colours.
                boolean selfWas = game.config().highlightSelf;
                // The earlier values are captured by the lambda and restored at the slot's last
                // tick. HL never sets savedScale, so the scale branch does not take that tick.
                boolean teamWas = game.config().highlightTeam;
                game.config().highlightSelf = true;
                game.config().highlightTeam = true;
                game.tabChanged();
                mc.a(new Shot(game, true));
                restoreHighlight = () -> {
                    game.config().highlightSelf = selfWas;
                    game.config().highlightTeam = teamWas;
                };
            } else if (what.equals("RPT")) {
                mc.a(new ReportScreen(game, "Ravenhollow", "RBW-3974"));
            } else if (what.equals("RPTD")) {
                ReportScreen r = new ReportScreen(game, "Ravenhollow", null);
                mc.a(r);
                r.demoNote("he hit me from 5 blocks and took no knockback");
            } else if (what.equals("CARDR")) {
                // rankedCard is true only while this screen is built and handed to mc.a, then
                // lowered again.
                rankedCard = true;
                mc.a(new ProfileCardScreen(game, "TachiMochii"));
                rankedCard = false;
            } else if (what.equals("GP")) {
                mc.a(new Panels(game));
            } else if (what.equals("WTOAST") || what.equals("WTIMERS") || what.equals("WPIN")) {
                mc.a(new Piece(game, what));
            } else if (what.equals("E") || what.equals("EH")) {
                // EH: hub guide only.
                EditLayoutScreen.hubOnly = what.equals("EH");
                if (what.equals("E")) {
                    // Only E moves the layout and GUI scale, and only E leaves a scale to restore.
                    arrangeLayout(game, mc);
                }
                mc.a(new EditLayoutScreen(game, null));
            } else if (what.equals("LB")) {
                mc.a(new LeaderboardScreen(game));
            } else if (what.equals("F")) {
                mc.a(new CheaterFinderScreen(game));
            } else if (what.equals("CARD")) {
                mc.a(new ProfileCardScreen(game, "TachiMochii"));
            } else if (what.equals("LINK")) {
                mc.a(new LinkFirstScreen(game, null));
            } else if (what.equals("FR") || what.startsWith("L:")) {
                // Language entries take no screenshot; they only switch the language and the lang
                // part of later file names.
                lang = what.equals("FR") ? "fr" : what.substring(2);
                game.config().language = lang;
                game.applyLanguage();
            } else if (what.startsWith("S:")) {
                SettingsScreen s = new SettingsScreen(game);
                mc.a(s);
                s.showPage(what.substring(2));
            } else if (what.startsWith("W:")) {
                WizardScreen s = new WizardScreen(game);
                mc.a(s);
                s.showStep(Integer.parseInt(what.substring(2)));
            } else if (what.equals("TR")) {
                // TR forces the TABLE layout with a ranked preview before drawing the Tab preview.
                game.config().tabLayout = "TABLE";
                game.previewMode(GameMode.RANKED);
                game.tabChanged();
                mc.a(new Shot(game, true));
            } else if (what.equals("T") || what.equals("C") || what.equals("H")) {
                game.previewMode(GameMode.BEDWARS);
                game.config().tabLayout = what.equals("C") ? "CARDS" : "TABLE";
                game.tabChanged();
                // H passes false, so Shot draws the session HUD instead of the Tab preview.
                mc.a(new Shot(game, !what.equals("H")));
            } else {
                // Any unmatched entry, P included, opens the placement screen.
                mc.a(new PlacementScreen(game, null));
            }
        } else if (ph == STEP - 1 && savedScale >= 0) {
            mc.t.aL = savedScale;
            savedScale = -1;
        } else if (ph == STEP - 1 && restoreHighlight != null) {
            restoreHighlight.run();
            restoreHighlight = null;
            game.tabChanged();
        } else if (ph == STEP - 3 && !what.equals("FR") && !what.startsWith("L:")) {
            // Entries that start with W but not W: (WTOAST, WTIMERS, WPIN) are just lower-cased.
            // Unlisted entries have the colon replaced and are lower-cased: W:2 becomes w-2 and
            // S:TAB becomes s-tab, while R:9 becomes tour-9.
            String file = (what.startsWith("W") && !what.startsWith("W:")) ? what.toLowerCase(Locale.ROOT)
                    : what.equals("RPTD") ? "report-described"
                            : what.equals("CARDR") ? "card-ranked"
                                    : what.equals("RPT") ? "report"
                                            : what.equals("GP") ? "panels"
                                                    : what.equals("E") ? "editlayout"
                                                            : what.equals("EH") ? "hub"
                                                                    : what.equals("F") ? "finder"
                                                                            : what.equals("LB") ? "leaderboard"
                                                                                    : what.equals("CARD") ? "card"
                                                                                            : what.equals("LINK")
                                                                                                    ? "link"
                                                                                                    : what.equals("HL")
                                                                                                            ? "highlight"
                                                                                                            : what.startsWith("Q:")
                                                                                                                    ? "search"
                                                                                                                    : what.startsWith("R:")
                                                                                                                            ? "tour-"
                                                                                                                                    + what.substring(
                                                                                                                                            2)
                                                                                                                            : what.equals("P")
                                                                                                                                    ? "placement"
                                                                                                                                    : what.equals("T")
                                                                                                                                            ? "tab"
                                                                                                                                            : what.equals("TR")
                                                                                                                                                    ? "tab-ranked"
                                                                                                                                                    : what.equals("C")
                                                                                                                                                            ? "cards"
                                                                                                                                                            : what.equals("H")
                                                                                                                                                                    ? "session"
                                                                                                                                                                    : what.replace(':',
                                                                                                                                                                            '-')
                                                                                                                                                                            .toLowerCase(
                                                                                                                                                                                    Locale.ROOT);
            // Example: in French, S:GENERAL is saved as lookout-fr-s-general.png, in the same mc.v
            // directory AgentEntry uses for config.
            avj.a(mc.v, "lookout-" + lang + "-" + file + ".png", mc.d, mc.e, mc.b());
        }
    }

    /** Draws the Tab preview or the session HUD on a dark backdrop. */
    private static final class Shot extends axu {
        private final LookoutGame game;
        /**
         * When true, the Tab preview is drawn; when false, the session HUD is drawn at (8, 8).
         */
        private final boolean tab;

        Shot(LookoutGame game, boolean tab) {
            this.game = game;
            this.tab = tab;
        }

        @Override
        public void a(int mouseX, int mouseY, float partialTicks) {
            // An opaque dark fill gives every capture the same background.
            a(0, 0, l, m, 0xFF0C0C0F);
            if (tab) {
                game.previewTab(new avr(j));
            } else {
                game.sessionHud().drawAt(8, 8);
            }
        }
    }

    /**
     * Null when no highlight change is waiting to be undone.
     */
    private static Runnable restoreHighlight;

    /** One HUD piece's demo, centred on a dark backdrop. */
    private static final class Piece extends axu {
        private final LookoutGame game;
        private final String which;

        Piece(LookoutGame game, String which) {
            this.game = game;
            this.which = which;
        }

        @Override
        public void a(int mouseX, int mouseY, float partialTicks) {
            // The piece's config position is rewritten every frame from l and m to centre it.
            // Example: l = 480 gives toastX = 140.
            a(0, 0, l, m, 0xFF0C0C0F);
            if (which.equals("WTOAST")) {
                game.config().toastX = l / 2 - 100;
                game.config().toastY = m / 2 - 30;
                Notifier.drawDemo(l, m);
            } else if (which.equals("WTIMERS")) {
                game.config().timersX = l / 2 - 40;
                game.config().timersY = m / 2 - 20;
                game.timers().drawDemo(l, m);
            } else {
                // Any other value, WPIN included, draws the pinned card demo.
                game.config().pinX = l / 2 - 50;
                game.config().pinY = m / 2 - 30;
                game.pinnedCard().drawDemo(l, m);
            }
        }
    }

    /** The game panels' demos, spread over the screen so they read in a screenshot. */
    private static final class Panels extends axu {
        private final LookoutGame game;

        Panels(LookoutGame game) {
            this.game = game;
        }

        @Override
        public void a(int mouseX, int mouseY, float partialTicks) {
            // Each panel is placed at a fixed share of l and m. Example: w = 480 and h = 270 give
            // teamX = 28, teamY = 27, heightX = 278, enderX = 374 and teamChestY = 113.
            c(0);
            LookoutConfig c = game.config();
            int w = l, h = m;
            c.teamX = w * 6 / 100;
            c.teamY = h * 10 / 100;
            c.upgradesX = w * 6 / 100;
            c.upgradesY = h * 42 / 100;
            c.heightX = w * 58 / 100;
            c.heightY = h * 10 / 100;
            c.baseX = w * 58 / 100;
            c.baseY = h * 22 / 100;
            c.enderX = w * 78 / 100;
            c.enderY = h * 10 / 100;
            c.teamChestX = w * 78 / 100;
            c.teamChestY = h * 42 / 100;
            GamePanels p = game.panels();
            p.drawTeamDemo(w, h);
            p.drawUpgradesDemo(w, h);
            p.drawHeightDemo(w, h);
            p.drawBaseDemo(w, h);
            // The chest demo is drawn twice, once with each flag value.
            p.drawChestDemo(w, h, false);
            p.drawChestDemo(w, h, true);
        }
    }

    /**
     * Set only by the CARDR entry, around building its ProfileCardScreen.
     */
    static boolean rankedCard;
}
