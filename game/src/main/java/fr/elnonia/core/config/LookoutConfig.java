/*
 * Holds every user setting as public fields that Gson turns into, and reads back from, a
 * pretty-printed JSON file. load reads the whole file, forces the one-time markers off when their
 * keys are absent, then passes the object through sanitized. sanitized clamps ranges, replaces
 * unknown choice strings, regenerates ids, runs version-gated migrations and stamps configVersion.
 * save writes a sibling .tmp file and renames it over the target. The reset methods copy groups of
 * fields from a freshly built instance, so the field initialisers double as the defaults, and the
 * column, preset and alert-order helpers mutate lists in place.
 */
package fr.elnonia.core.config;

import fr.elnonia.core.alerts.BuyPlan;
import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.chat.ChatCleaner;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.threat.ThreatPreset;
import fr.elnonia.core.threat.ThreatScorer;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.GsonBuilder;
import fr.elnonia.shaded.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * User settings.
 *
 * <p>Fields are public and Gson reads/writes them directly. New fields need defaults that
 * make sense without them: older files simply won't contain them.</p>
 */
public final class LookoutConfig {

    /**
     * Fallback for apiBaseUrl: sanitized restores it whenever the loaded value is not an exact
     * entry of ALLOWED_API.
     */
    public static final String DEFAULT_API = "https://api.overlay.example";
    public static final String PREVIEW_API = "https://preview-api.overlay.example";
    /**
     * Shared by load and save; pretty printing writes one field per line, which keeps the saved
     * file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean tabEnabled = true;
    /**
     * Boxed so it can hold null besides true and false; null is the initial value and the one
     * resetGeneral restores.
     */
    public Boolean tabAnimation = null;

    /**
     * Each mode gets its own mutable copy of its default list, so toggling or moving columns
     * changes only this config, never the shared defaults; columnsFor chooses among these five
     * lists.
     */
    public List<Column> columns = new ArrayList<>(Column.BEDWARS_DEFAULT);
    public List<Column> skywarsColumns = new ArrayList<>(Column.SKYWARS_DEFAULT);
    public List<Column> duelsColumns = new ArrayList<>(Column.DUELS_DEFAULT);
    public List<Column> bridgeColumns = new ArrayList<>(Column.BRIDGE_DEFAULT);
    public List<Column> rankedColumns = new ArrayList<>(Column.RANKED_DEFAULT);

    /**
     * A null loaded from the file is replaced by TEAM in sanitized.
     */
    public TabModel.Sort sort = TabModel.Sort.TEAM;

    /** CASUAL, SWEAT or CUSTOM. */
    public String threatPreset = "CASUAL";
    /**
     * Passed with preset() into every ThreatScorer built by scorer(); a loaded null or UNKNOWN
     * falls back to MEDIUM.
     */
    public ThreatLevel nickLevel = ThreatLevel.MEDIUM;
    /** Custom preset thresholds, in hundreds. Used when {@link #threatPreset} is CUSTOM. */
    public int customT1 = 10, customT2 = 50, customT3 = 200;
    /**
     * Clamped on load to CUSTOM_WLR (1..30) and CUSTOM_WS (2..100), and passed to ThreatPreset as
     * they are, without the hundredfold scaling the thresholds get.
     */
    public int customWlrBump = 5, customWinstreakBump = 15;

    public boolean sessionHud = false;
    public boolean showPing = true;
    public boolean pingPanel = false;
    /**
     * Starts at -1, like the other panel positions below; sanitized clamps hudX and hudY into
     * HUD_POS but leaves these coordinates as stored.
     */
    public int pingX = -1, pingY = -1;
    /** Percentage. */
    public int pingScale = 100;
    /**
     * Clamped into HUD_POS, 0..4000, on every load and reset to 4 by resetSession.
     */
    public int hudX = 4, hudY = 4;

    /** Only values in {@link #ALLOWED_API} survive loading. */
    public String apiBaseUrl = DEFAULT_API;
    /**
     * Clamped into TAB_Y, 0..200, on load.
     */
    public int tabY = 6;
    /** Percentage. */
    public int tabScale = 100;
    public boolean showHeads = true;
    public boolean showThreat = false;
    public boolean rowStripes = false;
    /** HIGHLIGHT, HIDE or NORMAL. */
    public String partyRows = "HIGHLIGHT";
    /** TABLE or CARDS. */
    public String tabLayout = "TABLE";
    /** Percentages. */
    public int tabOpacity = 55, hudOpacity = 10, cornerRadius = 4, hudCornerRadius = 4;
    /**
     * On load accent is normalised through Accent.named, and accentCustom returns to its initial
     * value whenever Accent.parseHex rejects it with a negative result.
     */
    public String accent = "AQUA", accentCustom = "#55FFFF";
    public int accentHue = 180, accentSat = 67, accentVal = 100;
    public boolean textShadow = true;
    /** Percentage. */
    public int hudScale = 100;
    /** Theme name, always a concrete theme after load. */
    public String theme = Theme.CLEAN.name();

    /** "auto", or the name of a forced {@code I18n.Lang}. */
    public String language = "auto";

    /**
     * A null from the file becomes an empty string on load.
     */
    public String lastSeenVersion = "";
    public boolean wizardDone = false;
    /** Key that opens the menu. 0 means {@link #DEFAULT_MENU_KEY}, see {@link #effectiveMenuKey}. */
    public int menuKey = 0;
    /** Key that resets the session. 0 is unset. */
    public int sessionResetKey = 0;

    public boolean autoWho = true;
    public boolean chatAlerts = true;
    public boolean dangerTeams = true;
    public double dangerFkdr = 3.0;
    public boolean killFeed = false;
    public boolean deathRecap = false;
    public boolean autoSession = true;
    public boolean perModeSession = true;
    public boolean teammateStats = true;
    public boolean genSplit = true;
    public int pinKillerKey = 37;
    public boolean smurfHint = true;
    /**
     * A loaded value of zero or less returns to 100; smurfFkdr below does the same, returning to
     * 3.0.
     */
    public int smurfStar = 100;
    public double smurfFkdr = 3.0;

    /**
     * Trimmed on load to at most twelve non-empty callouts; configs older than version 6 that end
     * up with none receive four starter callouts.
     */
    public List<Callout> callouts = new ArrayList<>();

    public boolean communityHint = true;
    public boolean autoClip = true;
    public boolean commandHints = true;

    public boolean shareMilestones = false;
    public int lastStar = 0;
    public boolean gameCard = true;
    public boolean rushPlanner = true;
    public boolean partySync = true;
    public boolean weeklyRecap = false;
    public boolean gameHistory = false;
    public int bookmarkKey = 36;
    public boolean eloStake = true;
    public boolean metBefore = true;
    public boolean replayTimes = true;
    public boolean teamSync = true;
    public boolean rejoinOffer = true;
    /** Name of the preset used outside ranked, empty for none. */
    public String presetHypixel = "";
    public boolean autoGg = false;
    public String ggWin = "gg";
    public String ggLoss = "gg";
    public boolean autoGl = false;
    public boolean mapRecord = true;
    public int eloGoal = 0;
    public boolean tiltWarning = true;
    public int tiltAfter = 3;
    public boolean lbAlerts = true;
    public String glText = "gl";
    /** Name of the preset used in ranked, empty for none. */
    public String presetRanked = "";
    public boolean partyPanel = false;
    public int partyX = -1, partyY = -1;
    /**
     * Not clamped by sanitized, but applyPanelPreset sets it together with the other panel scales.
     */
    public int partyScale = 100;

    public boolean upgradesPanel = true;
    public int upgradesX = -1, upgradesY = -1;
    /**
     * Clamped into HUD_SCALE on load.
     */
    public int upgradesScale = 100;

    public boolean heightPanel = true;
    public boolean healthDiff = true;
    public int heightX = -1, heightY = -1;
    public int heightScale = 100;
    /**
     * Free text with only a size rule: a null value or one longer than 8000 characters is cleared
     * on load.
     */
    public String heightLimits = "";
    /** Free text, control and formatting characters stripped, at most 24 characters. */
    public String heightLabel = "";
    /** ONE_LINE or TWO_LINES. */
    public String heightStyle = "ONE_LINE";
    public boolean heightIcon = true;
    public boolean heightShare = true;
    public boolean heightOverlay = true;
    /** Palette index, 0..7. */
    public int heightOverlayColor = 7;
    /**
     * Clamped to 10..90 on load, a narrower span than OPACITY.
     */
    public int heightOverlayOpacity = 35;
    /** Per-install id, regenerated when missing or malformed on load. */
    public String heightVoter = "";
    public boolean basePanel = true;
    public int baseX = -1, baseY = -1;
    /**
     * Like the other panel scales, clamped into HUD_SCALE, 50..200, on load.
     */
    public int baseScale = 100;

    /** Per-panel background opacity, 0..100, keyed by panel. Absent panels use {@link #hudOpacity}. */
    public Map<String, Integer> panelBg = new HashMap<>();

    public boolean interMenus = false;
    public boolean sharePing = false;
    /** Random key, regenerated when missing or malformed on load. */
    public String pingKey = "";
    /**
     * Kept only if it is 36 lowercase hex digits and hyphens; unlike pingKey, a bad value is
     * cleared to empty rather than regenerated.
     */
    public String pingUuid = "";

    public boolean whiteText = true;
    public boolean mergePanels = true;
    public boolean teamArmorTier = true;
    /** OFF, RANKED or ALL. */
    public String teamArmorCheck = "RANKED";
    public boolean teamIronAlert = true;
    public boolean roleBuyPlan = true;
    /**
     * The four role kits start from BuyPlan.DEFAULT_KITS entries 0..3 and are read through
     * roleKit.
     */
    public String roleKitC1 = BuyPlan.DEFAULT_KITS[0];
    public String roleKitC2 = BuyPlan.DEFAULT_KITS[1];
    public String roleKitC3 = BuyPlan.DEFAULT_KITS[2];
    public String roleKitC4 = BuyPlan.DEFAULT_KITS[3];
    /** Null until derived from {@link #teamArmor} on load. */
    public Boolean teamShowHelmet;
    /**
     * All four per-piece flags start null so sanitized can tell a file that lacks them from one
     * that set them, and fill only the missing ones.
     */
    public Boolean teamShowChest;
    public Boolean teamShowLegs;
    public Boolean teamShowBoots;

    /** Kit for role 1..4, empty for any other number. */
    public String roleKit(int n) {
        // Example: roleKit(3) returns roleKitC3, while roleKit(0) or roleKit(5) returns empty; the
        // next line also turns a null stored kit into empty, so callers never get null.
        String k = n == 1 ? roleKitC1 : n == 2 ? roleKitC2 : n == 3 ? roleKitC3 : n == 4 ? roleKitC4 : "";
        return k == null ? "" : k;
    }

    /** Per-panel font, INTER or MINECRAFT. Absent panels use the Minecraft font. */
    public Map<String, String> panelFont = new HashMap<>();

    public boolean inter(String panel) {
        // True only for an entry that is exactly INTER; a null map, an absent key or MINECRAFT all
        // give false, which makes the Minecraft font the fallback.
        return panelFont != null && "INTER".equals(panelFont.get(panel));
    }

    /** TEAM, ACCENT, or a palette index 0..7. */
    public String baseColor = "TEAM";

    /** Background opacity for a panel, falling back to {@link #hudOpacity}. */
    public int bg(String panel) {
        // A null map counts as no override for every panel.
        Integer v = panelBg == null ? null : panelBg.get(panel);
        // Stored entries are clamped again on read, so one written after load still lands in
        // 0..100; an entry of 150 yields 100, and an absent panel yields hudOpacity.
        return v == null ? hudOpacity : OPACITY.clamp(v);
    }

    public boolean tabBeds = true;
    /** AFTER or BEFORE. */
    public String tabBedsPos = "AFTER";

    public boolean enderShown = true;
    public int enderX = -1, enderY = -1;
    public int enderScale = 100;
    /** ICONS or LIST. */
    public String enderStyle = "ICONS";
    /**
     * Clamped into CHEST_COLUMNS, 3..9, on load; teamChestColumns below follows the same rule.
     */
    public int enderColumns = 9;
    public boolean enderHideEmpty = true;
    public boolean enderTitle = true;

    public boolean teamChestShown = true;
    public int teamChestX = -1, teamChestY = -1;
    public int teamChestScale = 100;
    /** ICONS or LIST. */
    public String teamChestStyle = "ICONS";
    public int teamChestColumns = 9;
    public boolean teamChestHideEmpty = true;
    public boolean teamChestTitle = true;

    public boolean sessionStars = true;
    public boolean tabNewStars = true;

    public boolean teamPanel = true;
    public int teamX = -1, teamY = -1;
    public int teamScale = 100;
    public boolean teamHeads = true;
    /** HEARTS, NUMBER or OFF. */
    public String teamHealth = "HEARTS";
    /** HELMET, CHEST, LEGS, BOOTS, ALL or OFF. */
    public String teamArmor = "LEGS";
    public boolean teamHeld = true;
    public boolean teamDistance = true;
    public boolean teamSelf = false;

    /** Inclusive bounds of {@link #enderColumns} and {@link #teamChestColumns}. */
    public static final Range CHEST_COLUMNS = new Range(3, 9);

    public boolean chatThreats = true;
    public boolean chatNicks = true;
    public boolean chatRepeats = true;
    public boolean chatTeammates = true;
    public boolean chatFlags = true;
    public boolean partyAlert = false;
    public boolean partyThreats = false;
    public boolean partyNicks = false;
    public boolean partyRepeats = false;
    public boolean partyTeammates = false;
    public boolean partyFlags = true;
    /**
     * Clamped into ALERT_DELAY on load; resetAlerts restores 0.
     */
    public int alertDelay = 0;
    public static final Range ALERT_DELAY = new Range(0, 10);
    public boolean partyJoinAlert = true;
    public boolean streamerMode = false;
    public boolean countMe = true;
    /** Per-install id, regenerated when missing or malformed on load. */
    public String installId = "";

    public boolean flagger = true;
    public boolean flaggerChat = true;
    public boolean flaggerTest = false;
    /** TEAM, THREAT or WHITE. */
    public String alertNameColor = "TEAM";
    public boolean alertStacked = true;
    public boolean alertRank = false;
    public boolean alertStar = true;
    public boolean alertFkdr = true;
    public boolean alertWlr = false;
    public boolean alertWinstreak = false;
    /**
     * A mutable copy of the default order; sanitized and moveAlertPart both rebuild it through
     * GameAlert.Style.cleanOrder before relying on its contents.
     */
    public List<GameAlert.Part> alertOrder = new ArrayList<>(GameAlert.Style.DEFAULT_ORDER);

    public boolean highlightSelf = false;
    public String highlightSelfColor = "YELLOW";
    public boolean highlightTeam = false;
    public String highlightTeamColor = "AQUA";
    public boolean highlightParty = false;
    public String highlightPartyColor = "GREEN";
    /**
     * A percentage, turned into an alpha byte by highlightFor.
     */
    public int highlightOpacity = 30;
    /**
     * Applied both on load and inside highlightFor, so the alpha stays within this band even if
     * the field changes between loads.
     */
    public static final Range HIGHLIGHT_OPACITY = new Range(10, 70);

    public String newBadgesSeen = "";
    public List<String> newBadgesTouched = new ArrayList<>();

    public boolean tabToggle = false;
    public boolean profileCard = true;
    public int menuScale = 2;
    public int menuSize = 0;
    public boolean playShortcuts = true;
    public boolean tabRanks = false;

    /** Per-category switches for {@link ChatCleaner}. */
    public boolean cleanLobbyJoins = false;
    /**
     * Read together with cleanLobbyJoins through cleans; resetChat restores all five.
     */
    public boolean cleanRewards = false;
    public boolean cleanPurchases = false;
    public boolean cleanAnnouncements = false;
    public boolean cleanQuests = false;

    public boolean inviteStats = true;
    public boolean mentionStats = false;
    public boolean partySummary = true;
    public boolean chatSummary = true;
    public boolean monthlyStats = true;
    public boolean partyStats = false;
    public boolean linkedOnce = false;
    public boolean linkStepSeen = false;
    /** One-time migration markers, see {@link #load}. */
    public boolean hpOnce = true;
    /**
     * Both markers default to true so a brand-new instance skips their migrations; load sets them
     * false only when the file text lacks the key, which makes sanitized run the column additions
     * once.
     */
    public boolean rbwWsOnce = true;

    /** CHAT, TOAST, BOTH or OFF. */
    public String notifyFlags = "TOAST";
    /**
     * Each notification place is repaired on load by place, with its own fallback matching the
     * initialiser.
     */
    public String notifyAlerts = "CHAT";
    public String notifyReports = "BOTH";
    public String notifyInfo = "CHAT";
    /** NORMAL, COMPACT or MINIMAL. */
    public String notifyStyle = "NORMAL";
    /** Clamped to 2..15 on load. */
    public int toastSeconds = 5;
    /**
     * Clamped on load into OPACITY; toastScale is clamped into HUD_SCALE.
     */
    public int toastOpacity = 85;
    public int toastScale = 100;
    public int toastX = -1, toastY = -1;

    /**
     * resetTimers restores timers through timerEvents plus placement, opacity and scale; the
     * diamond-up, emerald-up, bed-gone, sudden and border switches keep their values.
     */
    public boolean timers = true;
    public boolean timerDiamond = true;
    public boolean timerEmerald = true;
    public boolean timerNames = true;
    public boolean timerCount = true;
    public boolean timerEvents = true;
    public boolean timerDiamondUp = true;
    public boolean timerEmeraldUp = true;
    public boolean timerBedGone = true;
    public boolean timerSudden = true;
    public boolean timerBorder = true;
    /** HUD, HEADER or FOOTER. */
    public String timersPlace = "HUD";
    public int timersX = -1, timersY = -1;
    public int timersOpacity = 10;
    /**
     * Clamped into HUD_SCALE on load, while timersOpacity goes through OPACITY.
     */
    public int timersScale = 100;

    public boolean hideNpcs = true;
    /** Superseded by {@link #chatTag}; a false value is migrated on load. */
    public boolean chatElo = true;
    /** ELO, RANK_ELO or OFF. */
    public String chatTag = "ELO";
    /**
     * sanitized sets this back to true on every load, so a stored false does not survive loading.
     */
    public boolean shareUserMark = true;
    public boolean userMarks = true;
    public boolean teamArrow = true;
    /** Superseded by {@link #teamArrowColor}; a true value is migrated on load. */
    public boolean teamArrowTeamColor = false;
    /** TEAM or a {@link Highlight} name. */
    public String teamArrowColor = "TEAM";
    /** Percentage, 60..140. */
    public int teamArrowSize = 100;
    /** 1..5. */
    public int teamArrowThickness = 2;
    public boolean teamArrowOutline = true;

    /** BOTH, RANK, ELO or OFF. */
    public String levelhead = "BOTH";
    public int levelheadScale = 100;
    /**
     * A percentage clamped into OPACITY on load, while levelheadScale is clamped into HUD_SCALE.
     */
    public int levelheadBg = 25;
    /** BRACKETS, DOT or PLAIN. */
    public String levelheadStyle = "BRACKETS";
    /** RIGHT or ABOVE. */
    public String levelheadPos = "RIGHT";
    /** One of {@link #LEVELHEAD_FORMATS}; derived from the older fields when missing. */
    public String levelheadFormat = "";

    /**
     * The accepted values of levelheadFormat; any other stored value makes sanitized derive the
     * format from levelhead and levelheadStyle.
     */
    public static final String[] LEVELHEAD_FORMATS = {"BR_RANK_ELO", "RANK_ELO", "DOT", "BR_ELO", "ELO", "BR_RANK", "RANK", "OFF"};

    public List<String> whatsNewSeen = new ArrayList<>();

    public boolean tabHeader = true;
    public boolean tabFooter = true;

    /** Older single pin, moved into {@link #pins} on load. */
    public String pinned = "";
    /** Pinned player names, at most four. */
    public List<String> pins = new ArrayList<>();
    /**
     * Panel position, reset to -1 by resetLayout.
     */
    public int pinX = -1, pinY = -1;
    public int pinOpacity = 10;
    public int pinScale = 100;
    public boolean pinHead = true;
    public boolean pinStar = true;
    public boolean pinFkdr = true;
    public boolean pinWlr = true;
    public boolean pinWs = true;
    public boolean pinFinals = false;
    public boolean pinBblr = false;
    public boolean pinRanked = true;
    /** Clamped to 40..100 on load. */
    public int menuOpacity = 100;

    public boolean cleans(ChatCleaner.Kind kind) {
        // A null kind has no switch, so nothing is cleaned for it.
        if (kind == null)
            return false;
        switch (kind) {
            case LOBBY_JOINS:
                return cleanLobbyJoins;
            case REWARDS:
                return cleanRewards;
            case PURCHASES:
                return cleanPurchases;
            case ANNOUNCEMENTS:
                return cleanAnnouncements;
            // Any kind not named above falls through to cleanQuests.
            default:
                return cleanQuests;
        }
    }

    public void resetChat() {
        // The throwaway instance is never sanitized, so its values come straight from the field
        // initialisers; every reset method below follows this pattern.
        LookoutConfig d = new LookoutConfig();
        playShortcuts = d.playShortcuts;
        cleanLobbyJoins = d.cleanLobbyJoins;
        cleanRewards = d.cleanRewards;
        cleanPurchases = d.cleanPurchases;
        cleanAnnouncements = d.cleanAnnouncements;
        cleanQuests = d.cleanQuests;
        inviteStats = d.inviteStats;
        mentionStats = d.mentionStats;
        partyStats = d.partyStats;
    }

    /** Saved groups of settings, at most ten. */
    public List<CustomPreset> customPresets = new ArrayList<>();

    public boolean sniperHints = true;
    public boolean noShopDelay = false;
    public boolean urchinEnabled = true;

    public boolean sounds = true;
    /** 0 muted. */
    public int soundVolume = 60;
    public boolean soundThreat = true;
    public boolean soundNick = true;
    public boolean soundRepeat = true;
    public boolean soundParty = true;
    public String soundThreatId = "PLING_LOW";
    public String soundNickId = "ORB";
    public String soundRepeatId = "HARP";
    /**
     * The four sound ids are plain strings and are not checked on load.
     */
    public String soundPartyId = "PLING_HIGH";

    /**
     * Version this file was written by, so migrations run once. Old files without it read 0.
     */
    public int configVersion = 0;
    /** Set when the file could not be read: saving over it would lose every setting in it. */
    public transient boolean unreadable;

    /**
     * What effectiveMenuKey returns while menuKey is 0.
     */
    public static final int DEFAULT_MENU_KEY = 157;

    /** Former default menu key, cleared from configs older than version 2. */
    static final int OLD_DEFAULT_MENU_KEY = 54;

    /**
     * Written into configVersion at the end of every sanitized call, so once the file is saved
     * each version-gated block there runs at most once for it.
     */
    static final int CURRENT_VERSION = 6;

    public static final Range TAB_Y = new Range(0, 200);
    public static final Range TAB_SCALE = new Range(50, 150);
    public static final Range HUD_SCALE = new Range(50, 200);
    public static final Range OPACITY = new Range(0, 100);
    public static final Range CORNER_RADIUS = new Range(0, 8);
    public static final Range HUD_POS = new Range(0, 4000);
    public static final Range VOLUME = new Range(0, 100);
    /**
     * Custom thresholds in hundreds: preset() multiplies by 100, so CUSTOM_T1 spans 100.0 to
     * 30000.0 as passed to ThreatPreset.
     */
    public static final Range CUSTOM_T1 = new Range(1, 300);
    public static final Range CUSTOM_T2 = new Range(2, 900);
    public static final Range CUSTOM_T3 = new Range(3, 3000);
    public static final Range CUSTOM_WLR = new Range(1, 30);
    public static final Range CUSTOM_WS = new Range(2, 100);

    /** Inclusive bounds of a numeric setting. */
    public static final class Range {
        public final int min;
        public final int max;

        /**
         * Package-private, so only this package can create new bounds.
         */
        Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public int clamp(int value) {
            // Example with TAB_SCALE (50..150): 30 gives 50, 200 gives 150 and 90 stays 90; this
            // relies on min not exceeding max, which holds for every Range declared here.
            return Math.max(min, Math.min(max, value));
        }
    }

    /** Reads the config, or defaults: a missing or corrupt file is never fatal. */
    public static LookoutConfig load(File file) {
        // isFile is false for a missing path and for a directory; either way this is treated as a
        // fresh install, so firstInstall hides its panels before sanitizing.
        if (!file.isFile())
            return new LookoutConfig().firstInstall().sanitized();
        // Declared outside the try so the finally block can close whatever was opened.
        Reader reader = null;
        try {
            // The charset is explicit so the file reads the same on every platform and matches the
            // UTF-8 that save writes.
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // The whole file is kept as text, not streamed into Gson, because the marker keys are
            // searched for in it after parsing.
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) text.append(buf, 0, n);
            // Gson builds the object through the no-argument constructor, so keys absent from the
            // file keep their initialiser values; the next lines override that for the two
            // markers.
            LookoutConfig config = GSON.fromJson(text.toString(), LookoutConfig.class);
            // A file with no JSON content parses to null. Defaults are returned, sanitized so the
            // ids are made, without firstInstall().
            if (config == null) return new LookoutConfig().sanitized();
            // Files written before these markers existed still need the one-time column additions in sanitized().
            if (!text.toString().contains("\"hpOnce\"")) config.hpOnce = false;
            // A file that never had the marker gets it set false, which triggers the ranked RBW_WS
            // column insertion once.
            if (!text.toString().contains("\"rbwWsOnce\"")) config.rbwWsOnce = false;
            // sanitized returns the same object, so the repaired config is what the caller
            // receives.
            return config.sanitized();
        } catch (IOException | JsonParseException e) {
            // Unreadable or malformed JSON also gives sanitized defaults, marked so the file is
            // left as it is for the player to mend.
            LookoutConfig plain = new LookoutConfig().sanitized();
            // Transient, so Gson neither reads nor writes it; it only tells the caller that this
            // default-filled config stands in place of an unreadable file.
            plain.unreadable = true;
            return plain;
        } finally {
            // Runs on success and on failure alike; if the stream could not be opened, reader is
            // still null and closeQuietly returns at once.
            closeQuietly(reader);
        }
    }

    /** Panels that start hidden on a fresh install. */
    LookoutConfig firstInstall() {
        // Within this class only load's missing-file branch calls it, so an existing file that
        // merely lacks these keys keeps the panels on.
        sessionHud = false;
        heightPanel = false;
        basePanel = false;
        enderShown = false;
        teamChestShown = false;
        return this;
    }

    /**
     * Writes the config to a temporary file in the same directory, then renames it over the target.
     *
     * @throws IOException if the directory can't be created or the file can't be replaced.
     */
    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        // Only a missing parent that mkdirs fails to create is an error; a path with no parent is
        // written relative to the working directory.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot create " + parent);
        // The .tmp name sits beside the target so the final rename stays within one directory.
        File tmp = new File(file.getPath() + ".tmp");
        // UTF-8, matching what load reads.
        Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
        try {
            // The writer is closed in the finally block before any rename, so the temp file is
            // complete when it replaces the target.
            GSON.toJson(this, writer);
        } finally {
            writer.close();
        }
        // The old file is removed first because File.renameTo may fail on some platforms when the
        // destination already exists.
        if (file.exists() && !file.delete())
            throw new IOException("cannot replace " + file);
        // Reached only after the old file is gone; if the rename fails, the settings remain in the
        // .tmp file.
        if (!tmp.renameTo(file))
            throw new IOException("cannot write " + file);
    }

    /** Repairs missing or out-of-range values and runs the one-time migrations. */
    LookoutConfig sanitized() {
        // Source of fallback values for the repairs below; like the reset methods, it holds the
        // unsanitized initialiser values.
        LookoutConfig defaults = new LookoutConfig();

        // NAME is always present and no column appears twice.
        columns = cleanColumns(columns, Column.BEDWARS_DEFAULT);
        // cleanColumns turns a null list back into the mode's defaults and otherwise keeps the
        // player's order.
        skywarsColumns = cleanColumns(skywarsColumns, Column.SKYWARS_DEFAULT);
        duelsColumns = cleanColumns(duelsColumns, Column.DUELS_DEFAULT);
        bridgeColumns = cleanColumns(bridgeColumns, Column.BRIDGE_DEFAULT);
        rankedColumns = cleanColumns(rankedColumns, Column.RANKED_DEFAULT);
        // The ranked table keeps only columns whose ranked() is true, applied after cleanColumns
        // has already added NAME if missing.
        rankedColumns.removeIf(c -> {
            return !c.ranked();
        });
        // The marker is set before the insertion, so the step never repeats, even when RBW_WS was
        // already present.
        if (!rbwWsOnce) {
            rbwWsOnce = true;
            if (!rankedColumns.contains(Column.RBW_WS)) {
                int at = rankedColumns.indexOf(Column.RBW_MVPS);
                // RBW_WS goes right after RBW_MVPS when that exists, otherwise just before the
                // last column; for [NAME, A, B] without RBW_MVPS the index is 2, giving [NAME, A,
                // RBW_WS, B], and an empty list uses index 0.
                rankedColumns.add(at < 0 ? Math.max(0, rankedColumns.size() - 1) : at + 1, Column.RBW_WS);
            }
        }
        if (!hpOnce) {
            hpOnce = true;
            // Only the Bed Wars and ranked tables receive HP; the other modes are left as they
            // are.
            for (List<Column> list : Arrays.asList(columns, rankedColumns))
                if (!list.contains(Column.HP)) list.add(Math.min(list.indexOf(Column.NAME) + 1, list.size()), Column.HP);
        }
        if (sort == null) sort = defaults.sort;
        if (threatPreset == null) threatPreset = defaults.threatPreset;
        // UNKNOWN is rejected as well as null, so the nick level is always a concrete level.
        if (nickLevel == null || nickLevel == ThreatLevel.UNKNOWN) nickLevel = defaults.nickLevel;
        // Any name other than the three presets falls back to CASUAL.
        if (!"CASUAL".equals(threatPreset) && !"SWEAT".equals(threatPreset) && !"CUSTOM".equals(threatPreset))
            threatPreset = defaults.threatPreset;
        // Clamping in this order keeps the three thresholds strictly increasing: T1=60, T2=40,
        // T3=30 become 60, 61 and 62; since T2 tops out at 900, T2+1 always fits CUSTOM_T3.
        customT1 = CUSTOM_T1.clamp(customT1);
        customT2 = CUSTOM_T2.clamp(Math.max(customT2, customT1 + 1));
        customT3 = CUSTOM_T3.clamp(Math.max(customT3, customT2 + 1));
        customWlrBump = CUSTOM_WLR.clamp(customWlrBump);
        customWinstreakBump = CUSTOM_WS.clamp(customWinstreakBump);
        // The match is an exact string comparison, so any variation on an allowed address resets
        // to DEFAULT_API.
        if (!ALLOWED_API.contains(apiBaseUrl)) apiBaseUrl = defaults.apiBaseUrl;
        tabY = TAB_Y.clamp(tabY);
        tabScale = TAB_SCALE.clamp(tabScale);
        tabOpacity = OPACITY.clamp(tabOpacity);
        hudOpacity = OPACITY.clamp(hudOpacity);
        cornerRadius = CORNER_RADIUS.clamp(cornerRadius);
        hudCornerRadius = CORNER_RADIUS.clamp(hudCornerRadius);
        // Round-tripping through Accent.named and name() stores the canonical name of whatever
        // Accent.named returns for the stored string.
        accent = Accent.named(accent).name();
        if (Accent.parseHex(accentCustom) < 0) accentCustom = "#55FFFF";
        hudX = HUD_POS.clamp(hudX);
        hudY = HUD_POS.clamp(hudY);
        hudScale = HUD_SCALE.clamp(hudScale);
        notifyFlags = place(notifyFlags, "TOAST");
        notifyAlerts = place(notifyAlerts, "CHAT");
        notifyReports = place(notifyReports, "BOTH");
        notifyInfo = place(notifyInfo, "CHAT");
        // Anything other than COMPACT or MINIMAL, null included, becomes NORMAL.
        if (!"COMPACT".equals(notifyStyle) && !"MINIMAL".equals(notifyStyle)) notifyStyle = "NORMAL";
        // Toasts stay between 2 and 15 seconds.
        toastSeconds = Math.max(2, Math.min(15, toastSeconds));
        toastOpacity = OPACITY.clamp(toastOpacity);
        toastScale = HUD_SCALE.clamp(toastScale);
        // Only HEADER and FOOTER are kept; every other value means HUD.
        if (!"HEADER".equals(timersPlace) && !"FOOTER".equals(timersPlace)) timersPlace = "HUD";
        timersOpacity = OPACITY.clamp(timersOpacity);
        timersScale = HUD_SCALE.clamp(timersScale);
        // The old single pin moves into the list.
        if (pinned == null || !pinned.matches("[A-Za-z0-9_]{0,16}")) pinned = "";
        if (pins == null) pins = new ArrayList<>();
        if (!pinned.isEmpty() && !pins.contains(pinned)) pins.add(pinned);

        // Cleared after the move so the migration does not run again on the next load.
        pinned = "";
        // Unlike the legacy check, list entries need at least one character, so empty or null
        // names are removed.
        pins.removeIf(p -> {
            return p == null || !p.matches("[A-Za-z0-9_]{1,16}");
        });
        // Extra pins are removed from the end, so the first four survive.
        while (
                pins.size() > 4) pins.remove(pins.size() - 1);
        pinOpacity = OPACITY.clamp(pinOpacity);

        pinScale = HUD_SCALE.clamp(pinScale);
        upgradesScale = HUD_SCALE.clamp(upgradesScale);
        heightScale = HUD_SCALE.clamp(heightScale);
        baseScale = HUD_SCALE.clamp(baseScale);

        if (panelBg == null) panelBg = new HashMap<>();
        // A random UUID prints as 36 lowercase hex digits with four hyphens; removing the hyphens
        // gives exactly the 32 digits this pattern demands, so a regenerated key passes the next
        // load.
        if (pingKey == null || !pingKey.matches("[0-9a-f]{32}")) pingKey = UUID.randomUUID().toString().replace("-", "");
        if (pingUuid == null || !pingUuid.matches("[0-9a-f-]{36}")) pingUuid = "";

        if (panelFont == null) panelFont = new HashMap<>();

        // Removing through the values view deletes whole entries whose font is anything but INTER
        // or MINECRAFT.
        panelFont.values().removeIf(v -> {
            return !"INTER".equals(v) && !"MINECRAFT".equals(v);
        });
        // A map with more than 32 entries is cleared completely, not trimmed.
        if (panelFont.size() > 32) panelFont.clear();
        // Accepts TEAM, ACCENT or a single digit 0..7.
        if (baseColor == null || !baseColor.matches("TEAM|ACCENT|[0-7]")) baseColor = "TEAM";
        // Null entries go first because clamp takes an int, and unboxing a null Integer in the
        // loop below would throw.
        panelBg.values().removeIf(v -> {
            return v == null;
        });
        if (panelBg.size() > 32) panelBg.clear();
        for (Map.Entry<String, Integer> e : panelBg.entrySet())
            e.setValue(OPACITY.clamp(e.getValue()));

        heightOverlayColor = Math.max(0, Math.min(7, heightOverlayColor));
        heightOverlayOpacity = Math.max(10, Math.min(90, heightOverlayOpacity));
        // Regenerated the same way as pingKey: 32 lowercase hex digits from a random UUID.
        if (heightVoter == null || !heightVoter.matches("[0-9a-f]{32}")) heightVoter = UUID.randomUUID().toString().replace("-", "");
        if (heightLimits == null || heightLimits.length() > 8000) heightLimits = "";
        if (heightLabel == null) heightLabel = "";
        // Control characters and the section sign are stripped before truncating, so the
        // 24-character limit counts only what remains.
        heightLabel = heightLabel.replaceAll("[\\p{Cntrl}§]", "");
        if (heightLabel.length() > 24) heightLabel = heightLabel.substring(0, 24);
        if (!"ONE_LINE".equals(heightStyle) && !"TWO_LINES".equals(heightStyle)) heightStyle = "ONE_LINE";

        teamScale = HUD_SCALE.clamp(teamScale);

        if (!"BEFORE".equals(tabBedsPos)) tabBedsPos = "AFTER";

        // Unknown health modes fall back to HEARTS.
        if (!"NUMBER".equals(teamHealth) && !"OFF".equals(teamHealth)) teamHealth = "HEARTS";
        if (!Arrays.asList("HELMET", "CHEST", "LEGS", "BOOTS", "ALL", "OFF").contains(teamArmor))
            teamArmor = "LEGS";
        if (!"OFF".equals(teamArmorCheck) && !"RANKED".equals(teamArmorCheck) && !"ALL".equals(teamArmorCheck))
            teamArmorCheck = teamArmorTier ? "RANKED" : "OFF";
        // Per-piece toggles start from the older single teamArmor choice.
        boolean all = "ALL".equals(teamArmor);
        // Only null flags are filled: the default LEGS turns on the legs flag alone, ALL turns on
        // all four, and OFF turns on none.
        if (teamShowHelmet == null) teamShowHelmet = all || "HELMET".equals(teamArmor);
        if (teamShowChest == null) teamShowChest = all || "CHEST".equals(teamArmor);
        if (teamShowLegs == null) teamShowLegs = all || "LEGS".equals(teamArmor);
        if (teamShowBoots == null) teamShowBoots = all || "BOOTS".equals(teamArmor);

        enderScale = HUD_SCALE.clamp(enderScale);
        teamChestScale = HUD_SCALE.clamp(teamChestScale);
        if (!"LIST".equals(enderStyle)) enderStyle = "ICONS";
        if (!"LIST".equals(teamChestStyle)) teamChestStyle = "ICONS";
        enderColumns = CHEST_COLUMNS.clamp(enderColumns);

        teamChestColumns = CHEST_COLUMNS.clamp(teamChestColumns);

        // Kept between 40 and 100 percent.
        menuOpacity = Math.max(40, Math.min(100, menuOpacity));
        if (
                whatsNewSeen == null

        )
            whatsNewSeen = new ArrayList<>();
        soundVolume = VOLUME.clamp(soundVolume);
        // Key values outside 0..255 become 0, meaning unset, which for menuKey means
        // DEFAULT_MENU_KEY.
        if (menuKey < 0 || menuKey > 255) menuKey = 0;
        if (sessionResetKey < 0 || sessionResetKey > 255) sessionResetKey = 0;
        // Like accent, normalised through the canonical name of the matched theme.
        theme = Theme.named(theme).name();
        if (!"RANK".equals(levelhead) && !"ELO".equals(levelhead) && !"OFF".equals(levelhead)) levelhead = "BOTH";
        if (!"DOT".equals(levelheadStyle) && !"PLAIN".equals(levelheadStyle)) levelheadStyle = "BRACKETS";
        // A stored false becomes the OFF tag, and chatElo is set back to true so the migration
        // fires only once.
        if (!chatElo) {
            chatTag = "OFF";
            chatElo = true;
        }
        if (!"RANK_ELO".equals(chatTag) && !"OFF".equals(chatTag)) chatTag = "ELO";
        // Forced on at every load, whatever the file holds.
        shareUserMark = true;
        if (!"ABOVE".equals(levelheadPos)) levelheadPos = "RIGHT";
        // A missing format is derived from the older levelhead and style fields.
        if (!Arrays.asList(LEVELHEAD_FORMATS).contains(levelheadFormat)) {
            // Example derivations: levelhead BOTH with style DOT gives DOT, BOTH with PLAIN gives
            // RANK_ELO, and RANK with BRACKETS gives BR_RANK.
            boolean br = "BRACKETS".equals(levelheadStyle);
            if ("OFF".equals(levelhead)) levelheadFormat = "OFF";
            else if ("RANK".equals(levelhead))
                levelheadFormat = br ? "BR_RANK" : "RANK";
            else if ("ELO".equals(levelhead))
                levelheadFormat = br ? "BR_ELO" : "ELO";
            else
                levelheadFormat = br ? "BR_RANK_ELO" : "DOT".equals(levelheadStyle) ? "DOT" : "RANK_ELO";
        }
        levelheadScale = HUD_SCALE.clamp(levelheadScale);
        levelheadBg = OPACITY.clamp(levelheadBg);
        // The older true value becomes TEAM, and the flag is cleared so the migration runs once.
        if (teamArrowTeamColor) {
            teamArrowColor = "TEAM";
            teamArrowTeamColor = false;
        }
        // Highlight.named with a null fallback signals an unknown name, so anything but TEAM or a
        // known highlight returns to TEAM.
        if (
                teamArrowColor == null || (!"TEAM".equals(teamArrowColor) && Highlight.named(teamArrowColor, null) == null)
        )
            teamArrowColor = "TEAM";
        teamArrowSize = Math.max(60, Math.min(140, teamArrowSize));
        teamArrowThickness = Math.max(1, Math.min(5, teamArrowThickness));
        if (!"HIDE".equals(partyRows) && !"NORMAL".equals(partyRows)) partyRows = "HIGHLIGHT";
        // cleanOrder's result is copied into a fresh list, so later in-place swaps never touch the
        // list it returns.
        alertOrder = new ArrayList<>(GameAlert.Style.cleanOrder(alertOrder));
        if (
                !"THREAT".equals(alertNameColor) && !"WHITE".equals(alertNameColor)

        )
            alertNameColor = "TEAM";
        // Unknown colour names fall back to each role's own default highlight before the canonical
        // name is stored.
        highlightSelfColor = Highlight.named(highlightSelfColor, Highlight.YELLOW).name();
        highlightTeamColor = Highlight.named(highlightTeamColor, Highlight.AQUA).name();
        highlightPartyColor = Highlight.named(highlightPartyColor, Highlight.GREEN).name();
        highlightOpacity = HIGHLIGHT_OPACITY.clamp(highlightOpacity);
        alertDelay = ALERT_DELAY.clamp(alertDelay);
        if (

                newBadgesSeen == null

        ) newBadgesSeen = "";
        // Regenerated like pingKey and heightVoter whenever it is not 32 lowercase hex digits.
        if (installId == null || !installId.matches("[0-9a-f]{32}")) installId = UUID.randomUUID().toString().replace("-", "");
        if (
                newBadgesTouched == null

        )
            newBadgesTouched = new ArrayList<>();
        if (!"CARDS".equals(tabLayout)) tabLayout = "TABLE";
        if (
                lastSeenVersion == null

        ) lastSeenVersion = "";

        // Any language that I18n.Lang.of does not recognise becomes auto, so auto ends up as auto
        // whatever Lang.of returns for it.
        if (I18n.Lang.of(language) == null) language = "auto";

        if (
                customPresets == null

        )
            customPresets = new ArrayList<>();
        // At most ten presets, each with a usable name.
        List<CustomPreset> presets = new ArrayList<>();
        // Nulls and anything past the tenth kept preset are skipped; a blank name is numbered by
        // its position among the kept ones, so a third kept preset with no name becomes Preset 3.
        for (CustomPreset p : customPresets) {
            if (p == null || presets.size() >= 10) continue;
            p.name = CustomPreset.cleanName(p.name);
            if (p.name.isEmpty()) p.name = "Preset " + (presets.size() + 1);
            presets.add(p);
        }
        // The field is replaced by the trimmed copy, so dropped presets are gone after the next
        // save.
        customPresets = presets;
        if (
                callouts == null

        )
            callouts = new ArrayList<>();
        // At most twelve callouts, empty ones dropped.
        List<Callout> cleanCallouts = new ArrayList<>();
        // The cap of twelve counts only kept callouts; each one is cleaned before its text is
        // tested, and empty ones are dropped.
        for (Callout c : callouts) {
            if (c == null || cleanCallouts.size() >= 12) continue;
            c.clean();
            if (!c.text.isEmpty()) cleanCallouts.add(c);
        }
        callouts = cleanCallouts;
        // A fresh install also has configVersion 0, so it receives these starter callouts too.
        if (
                configVersion < 6 && callouts.isEmpty()
        ) {
            callouts.add(new Callout(0, "Rush mid!"));
            callouts.add(new Callout(0, "Low, need help"));
            callouts.add(new Callout(0, "Diamonds me"));
            callouts.add(new Callout(0, "Defend the bed"));
        }

        if (
                smurfStar <= 0

        ) smurfStar = 100;
        if (
                smurfFkdr <= 0.0

        ) smurfFkdr = 3.0;

        // Configs older than version 2 still holding the former default lose it, so
        // effectiveMenuKey returns the current default.
        if (configVersion < 2 && menuKey == OLD_DEFAULT_MENU_KEY) menuKey = 0;
        // For configs older than version 3 with party alerts off, the four party sub-switches are
        // turned off to match.
        if (configVersion < 3 && !partyAlert) {
            partyTeammates = false;
            partyRepeats = false;
            partyNicks = false;
            partyThreats = false;
        }
        // TITLE is put at the front of the duels and bridge tables for configs older than version
        // 4.
        if (configVersion < 4) {
            if (!duelsColumns.contains(Column.TITLE)) duelsColumns.add(0, Column.TITLE);
            if (!bridgeColumns.contains(Column.TITLE)) bridgeColumns.add(0, Column.TITLE);
        }
        // Configs older than version 5 get chat summaries and white text switched on.
        if (configVersion < 5) {
            chatSummary = true;
            whiteText = true;
        }
        // Stamped last, so every gate above sees the version the file was written with.
        configVersion = CURRENT_VERSION;
        // Returning this lets load chain the call onto the instance it parsed.
        return this;
    }

    /**
     * Saves the current settings as a new named preset.
     *
     * @return the new index, or -1 if the cap was reached.
     */
    public int addPreset(String base) {
        // The cap matches the ten presets that sanitized keeps.
        if (
                customPresets.size() >= 10

        ) return -1;
        // Finds the first free suffix, compared case-insensitively: with Preset 1 and Preset 2
        // taken, base Preset yields Preset 3.
        int n = 1;
        while (presetNamed(base + " " + n) >= 0) n++;
        // capture snapshots the current settings under the new name.
        customPresets.add(CustomPreset.capture(base + " " + n, this));
        return customPresets.size() - 1;
    }

    /**
     * Renames a preset, keeping the mode assignments that pointed at it.
     *
     * @return false if the index is out of range, the name is empty, or another preset already has it.
     */
    public boolean renamePreset(int index, String name) {
        // The name is cleaned before any check, so the empty test and the duplicate test both
        // apply to what would be stored.
        String clean = CustomPreset.cleanName(name);
        if (index < 0 || index >= customPresets.size() || clean.isEmpty())
            return false;
        int other = presetNamed(clean);
        // A match at the same index is allowed, so a preset can be renamed to a different
        // capitalisation of its own name.
        if (other >= 0 && other != index) return false;
        // The old name is read before it is overwritten so the ranked and other-mode assignments
        // can follow the rename.
        String old = customPresets.get(index).name;
        if (old.equalsIgnoreCase(presetHypixel)) presetHypixel = clean;
        if (old.equalsIgnoreCase(presetRanked)) presetRanked = clean;
        customPresets.get(index).name = clean;
        return true;
    }

    /**
     * The preset assigned to ranked or to the other modes.
     *
     * @return the preset, or null if none is assigned or the name matches none.
     */
    public CustomPreset presetFor(boolean ranked) {
        // Reads the ranked assignment or the other-mode assignment depending on the flag.
        String name = ranked ? presetRanked : presetHypixel;
        if (name == null || name.isEmpty()) return null;
        // The lookup is case-insensitive, the same as presetNamed.
        int i = presetNamed(name);
        return i < 0 ? null : customPresets.get(i);
    }

    /**
     * Overwrites a preset with the current settings, keeping its name.
     */
    public void updatePreset(int index) {
        // An out-of-range index is ignored.
        if (index < 0 || index >= customPresets.size()) return;
        // The name is kept, so assignments pointing at this preset stay valid.
        customPresets.set(index, CustomPreset.capture(
                customPresets.get(index).name, this));
    }

    public void deletePreset(int index) {
        // Assignments naming the deleted preset are left as they are; presetFor then finds no
        // match for them and returns null, unless another preset has the same name.
        if (index >= 0 && index < customPresets.size())
            customPresets.remove(index);
    }

    private int presetNamed(String name) {
        // Returns the first case-insensitive match; every preset loaded through sanitized has a
        // non-null name.
        for (int i = 0; i < customPresets.size(); i++)
            if (customPresets.get(i).name.equalsIgnoreCase(name)) return i;
        return -1;
    }

    /**
     * The key that actually opens the menu.
     */
    public int effectiveMenuKey() {
        // 0 stands for the built-in default key.
        return menuKey == 0 ? DEFAULT_MENU_KEY : menuKey;
    }

    /**
     * Restores the general page: tab switch, session HUD, ping panel, language, menu key and shop
     * delay.
     */
    public void resetGeneral() {
        LookoutConfig d = new LookoutConfig();
        tabEnabled = d.tabEnabled;
        tabAnimation = d.tabAnimation;
        sessionHud = d.sessionHud;
        showPing = d.showPing;
        pingPanel = d.pingPanel;
        pingX = d.pingX;
        pingY = d.pingY;
        pingScale = d.pingScale;
        language = d.language;
        menuKey = d.menuKey;
        noShopDelay = d.noShopDelay;
    }

    /**
     * Restores the tab list display options.
     */
    public void resetTab() {
        LookoutConfig d = new LookoutConfig();
        sort = d.sort;
        showThreat = d.showThreat;
        showHeads = d.showHeads;
        rowStripes = d.rowStripes;
        partyRows = d.partyRows;
        tabLayout = d.tabLayout;
    }

    public int highlightFor(boolean self, boolean teammate) {
        // Without party information, only the self and team highlights can apply.
        return highlightFor(self, teammate, false);
    }

    /**
     * Row highlight as ARGB, or 0 for none. Self wins over party, party over team.
     */
    public int highlightFor(boolean self, boolean teammate, boolean inParty) {
        // Priority is self, then party, then team; a player who is self, a teammate and in the
        // party with every highlight on gets the self colour.
        Highlight h =
                self && highlightSelf
                        ? Highlight.named(highlightSelfColor, Highlight.YELLOW)
                        : inParty && !self && highlightParty
                        ? Highlight.named(highlightPartyColor, Highlight.GREEN)
                        : teammate && !self && highlightTeam
                        ? Highlight.named(highlightTeamColor, Highlight.AQUA)
                        : null;
        if (h == null)
            return 0;
        // The percentage becomes an alpha byte: opacity 20 gives 51; clamping here keeps the value
        // at most 70, so the alpha always fits in eight bits.
        int alpha = Math.round(HIGHLIGHT_OPACITY.clamp(highlightOpacity) * 2.55f);
        // The alpha fills the top eight bits and the highlight's rgb fills the rest.
        return (alpha << 24) | h.rgb;
    }

    public GameAlert.Style alertStyle() {
        // A new Style is built on every call, so it reflects the fields as they stand.
        return new GameAlert.Style(
                alertNameColor, alertRank, alertStar,
                alertFkdr, alertWlr, alertWinstreak, alertOrder).stacked(alertStacked);
    }

    /**
     * Swaps an alert part with its neighbour {@code delta} places away; out-of-range moves do nothing.
     */
    public void moveAlertPart(GameAlert.Part part, int delta) {
        // Cleaned first so indexes refer to a valid order even if the list was changed since load.
        alertOrder = new ArrayList<>(GameAlert.Style.cleanOrder(alertOrder));
        int i = alertOrder.indexOf(part);
        int j = i + delta;
        if (i < 0 || j < 0 || j >= alertOrder.size())
            return;
        // A plain swap, not a shift: with [A, B, C], moving C by -1 gives [A, C, B], and a delta
        // of -2 would give [C, B, A].
        alertOrder.set(i, alertOrder.get(j));
        alertOrder.set(j, part);
    }

    public void resetColumns() {
        // Fresh copies, so any list handed out earlier by columnsFor is detached from the config.
        columns = new ArrayList<>(Column.BEDWARS_DEFAULT);
        skywarsColumns = new ArrayList<>(Column.SKYWARS_DEFAULT);
        duelsColumns = new ArrayList<>(Column.DUELS_DEFAULT);
        bridgeColumns = new ArrayList<>(Column.BRIDGE_DEFAULT);
        rankedColumns = new ArrayList<>(Column.RANKED_DEFAULT);
    }

    /**
     * The live column list for a mode; Bed Wars for any mode without its own.
     */
    public List<Column> columnsFor(GameMode mode) {
        // Returns the live list, so callers' edits persist; a null mode throws
        // NullPointerException from the switch.
        switch (mode) {
            case SKYWARS:
                return skywarsColumns;
            case DUELS:
                return duelsColumns;
            case BRIDGE:
                return bridgeColumns;
            case RANKED:
                return rankedColumns;
            case BEDWARS:
            default:
                return columns;
        }
    }

    /**
     * Drops nulls and duplicates and makes sure NAME is present; a missing list becomes the defaults.
     */
    private static List<Column> cleanColumns(List<Column> list, List<Column> defaults) {
        // A null list becomes a copy of the mode's defaults.
        if (list == null)
            return new ArrayList<>(defaults);
        // A LinkedHashSet keeps the first occurrence of each column in its original order.
        LinkedHashSet<Column> unique = new LinkedHashSet<>();
        for (Column c : list)
            if (c != null)
                unique.add(c);
        // A missing NAME is appended at the end: [STAR, null, STAR] becomes [STAR, NAME].
        if (!unique.contains(Column.NAME)) unique.add(Column.NAME);
        return new ArrayList<>(unique);
    }

    /**
     * Puts the tab list, toasts, timers and pinned panel back to their initial offsets and scale.
     */
    public void resetLayout() {
        LookoutConfig d = new LookoutConfig();
        tabY = d.tabY;
        tabScale = d.tabScale;
        toastX = d.toastX;
        toastY = d.toastY;
        timersX = d.timersX;
        timersY = d.timersY;
        pinX = d.pinX;
        pinY = d.pinY;
    }

    /**
     * Restores notification places, style, duration, opacity and scale.
     */
    public void resetNotify() {
        LookoutConfig d = new LookoutConfig();
        notifyFlags = d.notifyFlags;
        notifyAlerts = d.notifyAlerts;
        notifyReports = d.notifyReports;
        notifyInfo = d.notifyInfo;
        notifyStyle = d.notifyStyle;
        toastSeconds = d.toastSeconds;
        toastOpacity = d.toastOpacity;
        toastScale = d.toastScale;
    }

    /**
     * Restores the main timer switches and the timer panel's place, opacity and scale.
     */
    public void resetTimers() {
        LookoutConfig d = new LookoutConfig();
        timers = d.timers;
        timerDiamond = d.timerDiamond;
        timerEmerald = d.timerEmerald;
        timerNames = d.timerNames;
        timerCount = d.timerCount;
        timerEvents = d.timerEvents;
        timersPlace = d.timersPlace;
        timersOpacity = d.timersOpacity;
        timersScale = d.timersScale;
    }

    /**
     * Restores the pinned panel's look and shown stats; the pinned names and position are kept.
     */
    public void resetPinned() {
        LookoutConfig d = new LookoutConfig();
        pinOpacity = d.pinOpacity;
        pinScale = d.pinScale;
        pinHead = d.pinHead;

        pinStar = d.pinStar;
        pinFkdr = d.pinFkdr;
        pinWlr = d.pinWlr;
        pinWs = d.pinWs;
        pinFinals = d.pinFinals;
        pinBblr = d.pinBblr;
        pinRanked = d.pinRanked;
    }

    /** A valid notification place, or the fallback. */
    private static String place(String v, String fallback) {
        // Anything other than the four places, null included, yields the fallback.
        return "CHAT".equals(v) || "TOAST".equals(v) || "BOTH".equals(v) || "OFF".equals(v) ? v : fallback;
    }

    /**
     * Restores the session and ping HUD panels.
     */
    public void resetSession() {
        LookoutConfig d = new LookoutConfig();
        sessionHud = d.sessionHud;
        showPing = d.showPing;
        pingPanel = d.pingPanel;
        pingX = d.pingX;
        pingY = d.pingY;
        pingScale = d.pingScale;

        hudScale = d.hudScale;
        hudX = d.hudX;
        hudY = d.hudY;
        // Opacity and corner radius come from the current theme rather than the raw defaults, so a
        // session reset keeps the theme's look.
        hudOpacity = theme().hudOpacity;
        hudCornerRadius = theme().cornerRadius;
    }

    /**
     * Restores the highlight switches, colours and opacity.
     */
    public void resetHighlight() {
        LookoutConfig d = new LookoutConfig();
        highlightSelf = d.highlightSelf;
        highlightSelfColor = d.highlightSelfColor;
        highlightTeam = d.highlightTeam;
        highlightTeamColor = d.highlightTeamColor;
        highlightParty = d.highlightParty;
        highlightPartyColor = d.highlightPartyColor;
        highlightOpacity = d.highlightOpacity;
    }

    public void resetLook() {
        // applyTheme also clears per-panel background overrides; accentCustom and the hue fields
        // keep their values.
        applyTheme(Theme.CLEAN);
        accent = Accent.AQUA.name();
    }

    /** Names accepted by {@link #applyPanelPreset}. */
    public static final String[] PANEL_PRESETS = {"CLEAN", "COMPACT", "MINIMAL"};

    /**
     * Any name other than COMPACT or MINIMAL behaves as CLEAN; COMPACT gives scale 85, HUD opacity
     * 38, corner radius 3 and toast opacity max(38, 70) = 70, while MINIMAL gives opacity 0, toast
     * opacity 60 and scale 100.
     */
    public void applyPanelPreset(String preset) {
        Theme t = Theme.CLEAN;
        int scale = "COMPACT".equals(preset) ? 85 : 100;
        hudOpacity = "MINIMAL".equals(preset) ? 0 : "COMPACT".equals(preset) ? 38 : t.hudOpacity;
        hudCornerRadius = "COMPACT".equals(preset) ? 3 : t.cornerRadius;
        // Per-panel overrides are cleared so they cannot mask the new HUD opacity.
        if (panelBg != null) {
            panelBg.clear();
        }
        // Timers and pinned panel follow the HUD opacity chosen above; the theme name and tab
        // opacity are left untouched.
        timersOpacity = hudOpacity;
        pinOpacity = hudOpacity;
        toastOpacity = "MINIMAL".equals(preset) ? 60 : Math.max(hudOpacity, 70);
        textShadow = true;
        baseScale = scale;
        heightScale = scale;
        upgradesScale = scale;
        partyScale = scale;
        pingScale = scale;
        hudScale = scale;
        toastScale = scale;
        pinScale = scale;
        timersScale = scale;
        teamScale = scale;
        teamChestScale = scale;
        enderScale = scale;
    }

    /** Applies a theme's look; per-panel background overrides are cleared. */
    public void applyTheme(Theme t) {
        // Stores the theme by name; theme() looks it up again through Theme.named.
        theme = t.name();
        tabOpacity = t.tabOpacity;
        hudOpacity = t.hudOpacity;
        if (panelBg != null) panelBg.clear();
        cornerRadius = t.cornerRadius;
        hudCornerRadius = t.cornerRadius;
        textShadow = t.textShadow;
        rowStripes = t.rowStripes;
    }

    /** The threat preset in effect; CUSTOM is built from the custom fields. */
    public ThreatPreset preset() {
        // Any name other than CUSTOM is resolved by ThreatPreset.named.
        if (!"CUSTOM".equals(threatPreset))
            return ThreatPreset.named(threatPreset);
        // Recomputed here rather than trusting sanitized because the fields can change after load;
        // only t1 is range-clamped, t2 and t3 are just kept above their predecessors.
        int t1 = CUSTOM_T1.clamp(customT1);
        int t2 = Math.max(t1 + 1, customT2); // Each threshold stays above the one before it.
        int t3 = Math.max(t2 + 1, customT3);
        // Thresholds are scaled from hundreds: the defaults 10, 50 and 200 become 1000.0, 5000.0
        // and 20000.0.
        return new ThreatPreset("CUSTOM", t1 * 100.0, t2 * 100.0, t3 * 100.0,
                CUSTOM_WLR.clamp(customWlrBump),
                CUSTOM_WS.clamp(customWinstreakBump));
    }

    public ThreatScorer scorer() {
        // A new scorer per call, built from the preset in effect and the nick level.
        return new ThreatScorer(preset(), nickLevel);
    }

    /**
     * Restores the threat preset, the nick level and every custom value.
     */
    public void resetThreat() {
        LookoutConfig d = new LookoutConfig();
        threatPreset = d.threatPreset;
        nickLevel = d.nickLevel;
        customT1 = d.customT1;
        customT2 = d.customT2;
        customT3 = d.customT3;
        customWlrBump = d.customWlrBump;
        customWinstreakBump = d.customWinstreakBump;
    }

    public Theme theme() {
        // The stored name goes through Theme.named again on each call.
        return Theme.named(theme);
    }

    /**
     * Restores the alert, danger, party and role settings.
     */
    public void resetAlerts() {
        LookoutConfig d = new LookoutConfig();
        autoWho = d.autoWho;
        chatAlerts = d.chatAlerts;
        dangerTeams = d.dangerTeams;
        dangerFkdr = d.dangerFkdr;
        killFeed = d.killFeed;

        partyPanel = d.partyPanel;
        partyX = d.partyX;
        partyY = d.partyY;
        partyScale = d.partyScale;

        chatThreats = d.chatThreats;
        chatNicks = d.chatNicks;
        chatRepeats = d.chatRepeats;
        chatTeammates = d.chatTeammates;

        partyAlert = d.partyAlert;
        partyThreats = d.partyThreats;
        partyNicks = d.partyNicks;
        partyRepeats = d.partyRepeats;
        partyTeammates = d.partyTeammates;
        chatFlags = d.chatFlags;
        partyFlags = d.partyFlags;
        alertNameColor = d.alertNameColor;
        roleBuyPlan = d.roleBuyPlan;
        roleKitC1 = d.roleKitC1;
        roleKitC2 = d.roleKitC2;
        roleKitC3 = d.roleKitC3;
        roleKitC4 = d.roleKitC4;
        alertStacked = d.alertStacked;
        alertRank = d.alertRank;
        alertStar = d.alertStar;
        alertFkdr = d.alertFkdr;
        alertWlr = d.alertWlr;
        alertWinstreak = d.alertWinstreak;
        // Takes the throwaway instance's own list, itself a fresh copy of the default order, so no
        // other reference to it exists.
        alertOrder = d.alertOrder;
        alertDelay = d.alertDelay;
        partyJoinAlert = d.partyJoinAlert;
        sniperHints = d.sniperHints;
    }

    public void resetSounds() {
        LookoutConfig d = new LookoutConfig();
        sounds = d.sounds;
        soundVolume = d.soundVolume;
        soundThreat = d.soundThreat;
        soundNick = d.soundNick;
        soundRepeat = d.soundRepeat;
        soundParty = d.soundParty;
        soundThreatId = d.soundThreatId;
        soundNickId = d.soundNickId;
        soundRepeatId = d.soundRepeatId;
        soundPartyId = d.soundPartyId;
    }

    public void resetAll() {
        // resetLook runs before resetSession because resetSession reads theme(), which then is
        // CLEAN; notification, timer, pinned-panel and chat groups are not part of this sequence.
        resetGeneral();
        resetTab();
        resetColumns();
        resetLayout();
        resetLook();
        resetSession();
        resetHighlight();
        resetAlerts();
        resetSounds();
        resetThreat();
    }

    /**
     * Toggles a column in the default (Bed Wars) table.
     */
    public void toggleColumn(Column column) {
        // Always acts on the Bed Wars table.
        toggleColumn(GameMode.BEDWARS, column);
    }

    /** Adds or removes a column; NAME can't be removed. */
    public void toggleColumn(GameMode mode, Column column) {
        // Ignoring NAME keeps the rule from cleanColumns that every table has it.
        if (column == Column.NAME)
            return;
        List<Column> list = columnsFor(mode);
        // remove returns false when the column is absent, so the call either drops it or appends
        // it at the end.
        if (!list.remove(column))
            list.add(column);
    }

    public void moveColumn(Column column, int direction) {
        // Always acts on the Bed Wars table.
        moveColumn(GameMode.BEDWARS, column, direction);
    }

    /** Swaps a column with its neighbour in the given direction. */
    public void moveColumn(GameMode mode, Column column, int direction) {
        List<Column> list = columnsFor(mode);
        int from = list.indexOf(column);
        // Only the sign of direction counts, so a direction of 5 still moves a single step; 0
        // leaves the column in place.
        int to = from + Integer.signum(direction);
        if (from < 0 || to < 0 || to >= list.size())
            return;
        Collections.swap(list, from, to);
    }

    /** Moves a column to an index, clamped to the list. */
    public void moveColumnTo(GameMode mode, Column column, int index) {
        List<Column> list = columnsFor(mode);
        int from = list.indexOf(column);
        if (from < 0)
            return;
        // The target is the column's final index: for [A, B, C, D], moving A to 2 removes it and
        // inserts at 2, giving [B, C, A, D].
        int to = Math.max(0, Math.min(list.size() - 1, index));
        if (from == to)
            return;
        list.remove(from);
        list.add(to, column);
    }

    /**
     * An unmodifiable list checked by exact equality in sanitized; both constants above are
     * listed.
     */
    static final List<String> ALLOWED_API = Collections.unmodifiableList(Arrays.asList(
            "https://api.overlay.example",
            "https://preview-api.overlay.example"));

    private static void closeQuietly(Reader reader) {
        // Null when the stream could not be opened, so there is nothing to close.
        if (reader == null)
            return;
        try {
            // A failure while closing after a read has no effect on the config already parsed, so
            // it is ignored.
            reader.close();
        } catch (IOException e) {
            /* nothing worth handling */
        }
    }
}
