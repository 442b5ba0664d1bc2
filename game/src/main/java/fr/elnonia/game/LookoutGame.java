/*
 * Keeps the state that the parts share and runs them in a fixed order. The constructor must finish
 * before any hook fires: it points AppDir at the folder, loads the stores, builds the clients and
 * the parts, and wires them together. Each tick refreshes the lobby, fetches only while a mode is
 * known, lets every part tick, and runs the timed jobs off the tick counter. Chat feeds the parts
 * and this game's start, kills and end; onWorldChange files the game that was left into the past
 * games and clears the per-game state. Work whose answer changes this state goes through async;
 * other work goes straight to io.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.HttpTransport;
import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.api.UrlTransport;
import fr.elnonia.core.chat.ChatCleaner;
import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.Locraw;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.AppDir;
import fr.elnonia.core.config.Appearance;
import fr.elnonia.core.config.Callout;
import fr.elnonia.core.config.CustomPreset;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.encounters.RankedHistory;
import fr.elnonia.core.encounters.RankedRecord;
import fr.elnonia.core.flagger.CheatGuide;
import fr.elnonia.core.flagger.Flagger;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.net.SharedPings;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.session.MonthlyStats;
import fr.elnonia.core.session.SessionTracker;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinApi;
import fr.elnonia.core.tags.UrchinRepository;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatInput;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonElement;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.input.Keyboard;

import unnamed.ave;
import unnamed.avr;
import unnamed.axu;
import unnamed.bde;
import unnamed.biu;
import unnamed.et;
import unnamed.eu;
import unnamed.fa;
import unnamed.jy;
import unnamed.pk;

/**
 * The hub of the game side. It loads the settings and the stores from the config folder, builds
 * the API clients and every part (lobby reader, tab table, alerts, flagger, panels, HUDs, ...),
 * joins the parts to each other, and runs them from the nine hooks {@link AgentEntry} hands to
 * the agent. It all runs on the game thread; HTTP goes to a small pool, and the answers the
 * screens wait for come back on the game thread through the game's task queue.
 */
final class LookoutGame {
    private static final String VERSION = "1.0.1";

    private static final String CONFIG = "lookout-config.json";
    private static final String APPEARANCE = "appearance.json";
    private static final String KEYS = "lookout-keys.json";
    private static final String TAGS = "lookout-tags.json";
    private static final String MONTHLY = "lookout-monthly.json";
    private static final String HISTORY = "lookout-ranked-history.json";
    private static final String RECORD = "lookout-ranked-record.json";
    private static final String GAMES = "lookout-games.json";
    private static final String WEEK = "lookout-week.json";
    private static final Gson GSON = new Gson();

    /** Ticks between two fetches of the remote flags: five minutes. */
    private static final int REMOTE_EVERY = 6000;
    /** Ticks between two measures of our own ping. */
    private static final int PING_EVERY = 100;
    /** Ticks from joining a world to asking /locraw, so the server has us in place to answer. */
    private static final int LOCRAW_AFTER = 20;
    /** Past games offered to report from, newest first. */
    private static final int PAST_GAMES = 5;
    /** Bed Wars mode keys of locraw and the names players call them by. */
    private static final String[][] MODES = {{"BEDWARS_EIGHT_ONE", "Solo"}, {"BEDWARS_EIGHT_TWO", "Doubles"},
            {"BEDWARS_FOUR_THREE", "3v3v3v3"}, {"BEDWARS_FOUR_FOUR", "4v4v4v4"}, {"BEDWARS_TWO_FOUR", "4v4"}};
    /** "BED DESTRUCTION > Red Bed was destroyed by Steve!", in all its wordings. */
    private static final Pattern BED_BROKEN = Pattern.compile("^BED DESTRUCTION > .+ by (\\w{1,16})!?$");
    /** The game's end, a line of its summary: the winning team and its players, "Red - [MVP+] Steve, Alex". */
    private static final Pattern WINNERS =
            Pattern.compile("(?m)^\\s*(?:Red|Blue|Green|Yellow|Aqua|White|Pink|Gray) - (.+)$");
    /** A player's chat message after any tags, "[MVP+] Steve: gl", and who sent it. */
    private static final Pattern SPOKEN = Pattern.compile("^(?:\\[[^\\]]+\\] )*(\\w{1,16}): ");
    /** "/replay <id>" in a chat line or a command: a Hypixel replay and its id. */
    private static final Pattern REPLAY = Pattern.compile("/replay ([\\w-]+)");
    /** "[MVP+] Steve has invited you to join their party!", a line of the invite. */
    private static final Pattern INVITE = Pattern.compile("(?m)^(?:\\[[^\\]]+\\] )?(\\w{1,16}) has invited you to join");
    /** Ticks between two looks at the calls of our team and at the flags of our party. */
    private static final int TEAM_EVERY = 60;

    /** Past games of this session a report can be sent from. */
    static final class PastGame {
        /**
         * The time the game was left, as HH:MM from %tR, followed by the map name or else the mode
         * name in grey.
         */
        final String label;
        /**
         * The other players, never ourselves. Gson reads and writes both fields under these names
         * in lookout-games.json, so renaming one leaves it null for games saved before.
         */
        final List<String> players;

        PastGame(String label, List<String> players) {
            this.label = label;
            this.players = players;
        }
    }

    /**
     * Every store file resolves under this folder through file(), and AppDir is pointed at it too.
     */
    private final File dir;
    /**
     * Tested by substring and by suffix in isLunarClient, isLunarForge and onFabric, and printed
     * by /lookout debug.
     */
    private final String platform;
    private final LookoutConfig config;
    private final ProviderKeys keys;
    private final PersonalTags personal;
    private final MonthlyStats monthly;
    private final RankedHistory history;
    /**
     * Shared by the repositories, the fire-and-forget posts and async; work whose answer changes
     * this object's state must go through async so that the answer lands on the game thread.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4, r -> {
        // Daemon threads, so a request still waiting never keeps the game from closing.
        Thread t = new Thread(r, "Lookout-IO");
        t.setDaemon(true);
        return t;
    });
    private final LookoutApi api;
    private final StatsRepository stats;
    private final RbwRepository rbw;
    private final UrchinRepository urchin;
    /**
     * Refreshed on the very first tick and every REMOTE_EVERY ticks after; the version check and
     * the rbw and ranked_live switches read it.
     */
    private final RemoteFlags flags;
    private final LookoutUsers users;
    private final PartyTracker party = new PartyTracker();
    /**
     * Field initialisers run in declaration order, so party already exists when the lobby reader
     * is given it.
     */
    private final LobbyReader lobby = new LobbyReader(party);
    private final TabOverlay tab;
    private final GameAlerts alerts;
    private final GameFlagger flagger;
    private final NoShopDelay noShopDelay;
    private final GamePanels panels;
    private final TimersHud timers;
    private final SessionHud sessionHud;
    private final PartyHud partyHud;
    private final PingHud pingHud;
    private final PinnedCardHud pinned;
    private final HealthDiff healthDiff;
    private final LevelHead levelHead;
    /** Community reports per lower-case name, filled off the game thread. */
    private final Map<String, Integer> community = new ConcurrentHashMap<>();
    /** Lower-case names whose reports were asked for in this world. */
    private final Set<String> communityAsked = new HashSet<>();
    /**
     * Newest first and at most PAST_GAMES long; read in the constructor and written on leaving a
     * live game, both only while gameHistory is on.
     */
    private final List<PastGame> pastGames = new ArrayList<>();

    /**
     * Ranked wins and losses per map, fed by recordRanked while mapRecord is on and shown by
     * gameStarted.
     */
    private final RankedRecord record;
    /** Our totals this week: a monthly count whose month is the week's Monday. */
    private final MonthlyStats weekly;
    /** The chat lines shown behind a chat tag, by their chat id: the sender and the line. */
    private final Map<Integer, Object[]> tagged = new HashMap<>();
    /**
     * The id of the last re-printed chat line; each tagged line takes the next id, so ids never
     * repeat within a run.
     */
    private int taggedId = 0x10000;
    /** Moments bookmarked with the bookmark key, for /lookout bookmarks: the time, the map and the game time. */
    private final List<String> bookmarks = new ArrayList<>();

    /**
     * Swapped by modeSession and replaced by resetSession; sessionHud reads it through a supplier,
     * so it always sees the session that is counting.
     */
    private SessionTracker session = new SessionTracker();
    /** With one session per mode, each mode's session; those not played wait paused. */
    private final Map<String, SessionTracker> sessions = new HashMap<>();
    /**
     * With autoSession on, followSelf starts a new session once today's date differs from this
     * one.
     */
    private LocalDate sessionDay = LocalDate.now();
    /** Our own stats as last fed to the session, and our star when the session began (-1 unknown). */
    private BedwarsStats selfStats;
    /**
     * Set from the first stats of a session and put back to -1 on a reset, so starsGained counts
     * from the session's own start.
     */
    private int startStar = -1;
    /**
     * Compared by reference in followSelf, so each fresh ranked fetch is handled once; its ELO
     * goes onto ranked game cards.
     */
    private RbwStats selfRbw;
    /**
     * Counts onTick calls from 0; the periodic jobs test it modulo their period, and locrawAt
     * holds a value of it.
     */
    private int tick;
    /**
     * The nanoTime at the start of the last tick, which partialTicks measures from.
     */
    private long tickAt = System.nanoTime();
    /**
     * Each of the first three is set once: the wizard opened, /v1/me asked, the update told.
     * locrawAsked marks the next locraw answer as ours to hide.
     */
    private boolean wizardShown, meAsked, updateSaid, locrawAsked;
    /** The tick /locraw is due at, 0 for none. */
    private int locrawAt;
    /** A screen to open on the next tick: a command typed in chat is sent before the chat closes. */
    private axu opening;
    /** The entity the last label hook named, since one name fires both label hooks. */
    private Object labelled;
    /** Keys down at the last tick and at this one, so a bound key acts once a press. */
    private Set<Integer> keysWere = new HashSet<>(), keysDown = new HashSet<>();
    /** With the tab key as a toggle, whether the table is shown. */
    private boolean tabShown, tabKeyWas;

    /** This game: when it started (0 before), our kills, final kills and deaths, and their times. */
    private long gameStartAt;
    /**
     * Counted by ownKill, cleared on every world change, and put on the game card by gameEnded.
     */
    private int gameKills, gameFinals, gameDeaths;
    /**
     * The kill and death marks of this game, printed on the next world change while replayTimes is
     * on, and cleared either way.
     */
    private final List<String> replayMarks = new ArrayList<>();
    /** The game ended or we are out of it, so leaving it is no disconnect. */
    private boolean gameOver;
    /**
     * Set when a live game is left before it ends; onTick offers /rejoin once mc.h is set again,
     * then clears it.
     */
    private boolean rejoinDue;
    /** Games lost in a row, for the tilt warning. */
    private int lossRun;
    /** The time of the last call of our team we showed. */
    private long teamSince;
    /** The time of the last flag of our party we showed; those from before we started are not news. */
    private long partySince = System.currentTimeMillis();
    /** The id of our last ranked game's card, until our ranked stats list the game for its replay. */
    private String rankedCard;
    /** The last mode the lobby told, so a preset marked for a kind of game applies as it changes. */
    private GameMode modeWas;
    /** The last Hypixel replay id that went through chat, offered as a report's proof. */
    private String lastReplay;
    /** The roles (1 to 4) taken in our team this game, by lower-case name: ours set here, the team's with team sync. */
    private final Map<String, Integer> roles = new HashMap<>();

    /**
     * The order matters: AppDir before any load, the config before everything that reads it, the
     * repositories before the parts that are given them, and all the wiring before the first hook
     * runs.
     */
    LookoutGame(File dir, String platform) {
        this.dir = dir;
        this.platform = platform;
        // GameLog and the other stores find their files through AppDir, so this call must come
        // first.
        AppDir.use(dir);
        config = LookoutConfig.load(file(CONFIG));
        // The accent and the tab scale live in their own small file, which wins over the config.
        Appearance look = Appearance.load(file(APPEARANCE));
        if (look != null) {
            config.accent = look.accent;
            config.accentCustom = look.custom;
            // A null tab scale keeps the config's value, while the accent and its custom colour
            // are always taken.
            if (look.tabScale != null) config.tabScale = look.tabScale;
        }
        // The custom colour is set before the accent is chosen, so CUSTOM draws in the saved
        // colour from the very first frame.
        Accent.custom(Accent.parseHex(config.accentCustom));
        Draw.useAccent(Accent.named(config.accent));
        Draw.mergePanels = config.mergePanels;
        Draw.whiteText = config.whiteText;
        Draw.menuOpacity(config.menuOpacity);
        CleanFont.config = config;
        CleanFont.enabled = config.interMenus;
        LobbyReader.hideNpcs = config.hideNpcs;
        Notifier.use(config);
        keys = ProviderKeys.load(file(KEYS));
        personal = PersonalTags.load(file(TAGS));
        monthly = MonthlyStats.load(file(MONTHLY));
        history = RankedHistory.load(file(HISTORY));
        record = RankedRecord.load(file(RECORD));
        weekly = MonthlyStats.load(file(WEEK));
        // Any read or parse failure, a missing file included, is caught, and the list stays empty.
        if (config.gameHistory) {
            try {
                pastGames.addAll(Arrays.asList(GSON.fromJson(new String(Files.readAllBytes(file(GAMES).toPath()),
                        StandardCharsets.UTF_8), PastGame[].class)));
            } catch (IOException | RuntimeException e) {
                // No history kept yet, or none that can be read: it starts again.
            }
        }

        // A single transport serves the Lookout, Mojang and Urchin clients.
        HttpTransport http = new UrlTransport();
        api = new LookoutApi(config.apiBaseUrl, VERSION, http, config.installId);
        MojangNames mojang = new MojangNames(http);
        Skins.use(mojang);
        Skins.useDisk(file("lookout-skins.json"));
        stats = new StatsRepository(api, mojang, io);
        rbw = new RbwRepository(api, io);
        urchin = new UrchinRepository(new UrchinApi(http), io);
        // Needs both the Urchin repository and the keys loaded above.
        useUrchinKey();
        flags = new RemoteFlags(api, io);
        users = new LookoutUsers(api, io);

        // The parts hold the config, the lobby and the repositories by reference, so later changes
        // reach them without rebuilding; the table is built first because the alerts take it.
        tab = new TabOverlay(config, lobby, stats, flags, party);
        alerts = new GameAlerts(config, lobby, stats, tab, flags, dir, party);
        flagger = new GameFlagger(config, lobby, flags, dir);
        noShopDelay = new NoShopDelay(config, lobby, flags);
        panels = new GamePanels(config, lobby, this::inGameNow);
        timers = new TimersHud(config, lobby);
        // Suppliers rather than values, so the HUD reads the session that is counting now and the
        // current mode each time it draws.
        sessionHud = new SessionHud(config, lobby, () -> session, () -> lobby.mode() == GameMode.RANKED, flags);
        partyHud = new PartyHud(config, lobby, stats);
        pingHud = new PingHud(config);
        pinned = new PinnedCardHud(config, this);
        healthDiff = new HealthDiff(config, this);
        levelHead = new LevelHead(config, this);

        tab.useFlagger(flagger);
        tab.useUsers(users);
        tab.useRbw(rbw);
        tab.useUrchin(urchin);
        tab.usePersonalTags(personal);
        tab.useTimers(timers);
        tab.useInGame(this::inGameNow);
        tab.useTabExtra(alerts::tabExtra);
        tab.useStarsGained(this::starsGained);
        // With tabToggle on, the table follows the toggle that boundKeys flips; otherwise it shows
        // while the key is held.
        tab.useTabHeld(() -> config.tabToggle ? tabShown : ave.A().t.al.d());
        tab.watchLunar(isLunarClient());
        tab.animateByDefault(onFabric());
        alerts.useRbw(this::rbwOf);
        alerts.useHistory(history);
        alerts.useLookoutUsers(users::isUser);
        // Looked up by lower-case name; a name not fetched yet counts as 0.
        alerts.useCommunity(name -> community.getOrDefault(name.toLowerCase(Locale.ROOT), 0));
        // What the flagger prints counts toward the community reports other players see, and with
        // party sync goes to the party's other Lookout users.
        flagger.onFlag((name, check) -> {
            // The party key and our name are read here, on the game thread, and the pooled task
            // only sends them; the party flag goes out only with sync on and a party known.
            String key = config.partySync && party.inParty() ? partyKey() : null, me = selfName();
            io.execute(() -> {
                api.communityFlag(name, check, config.installId);
                if (key != null) api.partyFlag(key, name, check, me);
            });
        });
        panels.useSave(this::saveConfig);
        panels.useRoles(this::roleOf);
        alerts.useRoles(this::roleOf);
        panels.useShared(flags::heights, (map, limit) -> {
            if (config.heightShare) io.execute(() -> api.reportHeight(map, limit, config.heightVoter));
        });
        sessionHud.useModeLabel(this::modeName);
        sessionHud.useMonthly(monthly);
        sessionHud.useStarsGained(this::starsGained);

        // Comes after the table exists, since applyLanguage invalidates it.
        applyLanguage();
        // Keeps the ids a first load generated.
        saveConfig();
    }

    // ---- the hooks ----

    /** Hook 0, the game tick. */
    void onTick() {
        ave mc = ave.A();
        // Stamped first, so that partialTicks measures from the start of this tick.
        tickAt = System.nanoTime();
        // The old value is tested and tick starts at 0, so the flags are fetched on the first tick
        // and every REMOTE_EVERY ticks after.
        if (tick++ % REMOTE_EVERY == 0) flags.refresh();
        // A screen queued by show() opens here, so the screen a chat command asks for opens after
        // the chat has closed.
        if (opening != null) {
            mc.a(opening);
            opening = null;
        }
        // Runs every tick, with a screen open or not, so keysDown always holds the keys that are
        // down.
        boundKeys(mc);
        // Happens only once per run, never over an unreadable config, and only while mc.h is set
        // and mc.m is null.
        if (!config.wizardDone && !config.unreadable && !wizardShown && mc.h != null && mc.m == null) {
            wizardShown = true;
            mc.a(new WizardScreen(this));
        }

        lobby.refresh();
        List<LobbyPlayer> players = lobby.players();
        // Reacts only to a change of mode; a null mode leaves modeWas alone, so coming back to the
        // same mode applies nothing.
        if (lobby.mode() != null && lobby.mode() != modeWas) {
            modeWas = lobby.mode();
            // As the settings' apply button does, then saved.
            CustomPreset marked = config.presetFor(modeWas == GameMode.RANKED);
            // A preset that already matches is skipped, which spares a save and a table rebuild.
            if (marked != null && !marked.matches(config)) {
                marked.apply(config);
                tab.invalidate();
                saveConfig();
            }
        }
        // Outside a game we know, nothing is shown, so nothing is fetched.
        if (lobby.mode() != null) {
            stats.request(players);
            tab.requestRbw();
            users.ask(players);
            askCommunity(players);
            followSelf();
        }
        alerts.tick();
        flagger.tick();
        panels.tick();
        healthDiff.tick();
        teamCalls();
        partyFlags();
        // Waits for mc.h, so the offer comes once the new world is in.
        if (rejoinDue && mc.h != null) {
            rejoinDue = false;
            Notifier.say(Notifier.Kind.INFO, "§e" + I18n.t("rejoin.offer"), "/rejoin", null);
        }

        // Runs once per scheduled ask, LOCRAW_AFTER ticks after a world change on Hypixel; setting
        // locrawAsked lets onChat hide the answer.
        if (locrawAt != 0 && tick >= locrawAt && mc.h != null) {
            locrawAt = 0;
            locrawAsked = true;
            mc.h.e("/locraw");
        }
        if (tick % PING_EVERY == 0) {
            bde server = mc.D();
            String address = mc.f == null || server == null ? null : server.b;
            // Shared pings go both ways: ours to the API, those of the others in the lobby back.
            UUID self = selfUuid();
            List<UUID> others = new ArrayList<>();
            for (LobbyPlayer p : players) if (!p.self) others.add(p.uuid);
            boolean share = config.sharePing;
            io.execute(() -> {
                SelfPing.measure(address);
                if (!share) return;
                // The ping is measured every time, but it is shared, and the others' pings
                // fetched, only while sharePing is on.
                api.sharePing(self, SelfPing.ms(), config.pingKey);
                SharedPings.update(api.pings(others), System.currentTimeMillis());
            });
        }
        if (!meAsked && mc.h != null) {
            meAsked = true;
            // Once a session: whether others may count us as a Lookout user, the team flag, the
            // link, and how our reports went.
            String self = selfUuid().toString();
            io.execute(() -> api.hello(self, config.countMe));
            // askMe also takes in the team flag and the link; this handler only prints the
            // verified-report notices, and prints nothing when there is no answer.
            askMe(me -> {
                if (me == null || me.notices == null) return;
                for (LookoutApi.Notice n : me.notices) {
                    Notifier.say(Notifier.Kind.REPORT, "§a" + I18n.t("notice.verified", n.player, n.cheats, n.server));
                }
            });
        }
        // newerVersion stays null until the remote flags tell a latest version, so this waits for
        // a refresh that does.
        if (!updateSaid && mc.h != null && newerVersion() != null) {
            updateSaid = true;
            Notifier.say(Notifier.Kind.INFO, I18n.t("update.available_short", newerVersion()));
        }
        if (DevCapture.ENABLED) DevCapture.tick(this, tick);
    }

    /** Hook 1, a chat line arriving: feeds the parts; true hides the line. */
    boolean onChat(eu message) {
        // text is what Locraw, party, upgrades, ChatEvent and ChatCleaner parse; the patterns
        // below run on plain, which is the text after ChatText.strip and a trim.
        String text = message.d();
        String plain = ChatText.strip(text).trim();
        Locraw where = Locraw.parse(text);
        // A locraw answer only feeds the lobby; no other part sees it.
        if (where != null) {
            lobby.useLocraw(where);
            // Only the answer to our own /locraw is hidden; one the player asked for shows.
            boolean ours = locrawAsked;
            // Cleared on any answer, so a /locraw the player types later is shown.
            locrawAsked = false;
            return ours;
        }
        party.line(text);
        panels.upgrades.line(text);
        panels.serverLine(plain);
        panels.chat(plain);
        lobby.pregameTeamLine(plain);
        Matcher bed = BED_BROKEN.matcher(plain);
        // The whole line must match, and group 1 is the name of the player who broke the bed.
        if (bed.matches()) flagger.bedBroken(bed.group(1));
        ChatEvent event = ChatEvent.parse(text);
        if (event != null) {
            alerts.onEvent(event);
            alerts.killFeed(event);
            // The session is given our name to weigh the event against.
            session.onEvent(event, selfName());
            if (event instanceof ChatEvent.GameStarted) gameStarted();
            // Every kill goes to ownKill, which keeps only the ones that name us.
            if (event instanceof ChatEvent.Kill k) ownKill(k);
        }
        Matcher winners = WINNERS.matcher(plain);
        // The (?m) flag lets find() match any line of a multi-line summary; the game must be live,
        // so a line of this shape elsewhere ends nothing.
        if (winners.find() && inGameNow()) gameEnded(winners.group(1));
        replaySeen(plain);
        Matcher invite = INVITE.matcher(plain);
        // Only the name on the first invite line is looked up.
        if (config.inviteStats && invite.find()) statsInChat(invite.group(1));
        Matcher spoken = SPOKEN.matcher(plain);
        if (spoken.find()) {
            // A click on the line opens the sender's profile card.
            if (config.profileCard) message.b().a(new et(et.a.c, "/lookout sc " + spoken.group(1)));
            // A line re-printed with its ELO tag is hidden here, since printTagged shows it anew,
            // and it skips the cleaner.
            if (chatTag(message, spoken.group(1))) return true;
        }
        // Otherwise the line is hidden only when the config cleans its kind.
        return config.cleans(ChatCleaner.kindOf(text));
    }

    /**
     * Hook 2, the vanilla tab list about to draw: true when the table replaces it. The table itself
     * is drawn with the HUD, on top of the panels, where it also plays its closing animation.
     */
    boolean renderTab() {
        return tab.shouldReplace();
    }

    /** Hook 3, the end of the HUD pass. */
    void renderHud() {
        // The scaled width and height that every HUD and panel gets in this frame.
        avr res = new avr(ave.A());
        int w = res.a(), h = res.b();
        Draw.newPanelFrame();
        levelHead.newFrame();
        sessionHud.draw();
        pingHud.draw(w, h);
        partyHud.draw(w, h);
        timers.draw(w, h);
        pinned.draw(w, h);
        panels.drawAll(w, h);
        healthDiff.draw(w, h);
        tab.frame(res);
        // Notices draw last, on top of everything else.
        Notifier.draw(w, h);
    }

    /** Hook 4, a world loaded or left. */
    void onWorldChange() {
        // Read before alerts.onWorldChange below, so it still tells whether the world being left
        // held a live game.
        if (alerts.inLiveGame()) {
            List<String> around = playersAround();
            String map = panels.mapName();
            String what = map != null ? map : playingModeName();
            if (!around.isEmpty()) {
                // Newest first; a game in which no other player was seen is not kept.
                pastGames.add(0, new PastGame(String.format(Locale.ROOT, "%tR", new Date())
                        + (what == null ? "" : "  §7" + what), around));
            }
            // At most one game is added per call, so dropping the one at index PAST_GAMES keeps
            // the list at its cap.
            if (pastGames.size() > PAST_GAMES) pastGames.remove(PAST_GAMES);
            if (config.gameHistory) {
                save(f -> Files.write(f.toPath(), GSON.toJson(pastGames).getBytes(StandardCharsets.UTF_8)), GAMES);
            }
            // Leaving a game that goes on without us: it can be rejoined.
            rejoinDue = config.rejoinOffer && !gameOver;
        }
        if (config.replayTimes && !replayMarks.isEmpty()) {
            Notifier.say(Notifier.Kind.INFO, "§7" + I18n.t("replay.times") + " " + String.join(" §8· ", replayMarks));
        }
        // The per-game state is reset on every world change, whether a game was left or not.
        replayMarks.clear();
        gameStartAt = 0;
        gameKills = gameFinals = gameDeaths = 0;
        gameOver = false;
        lobby.worldChanged();
        alerts.onWorldChange();
        flagger.onWorldChange();
        panels.onWorldChange();
        // The players of the next world get their community reports asked again.
        communityAsked.clear();
        Skins.saveDisk();
        ave mc = ave.A();
        bde server = mc.D();
        // locraw is Hypixel's: it tells the mode and map each new server holds.
        boolean hypixel = mc.f != null && server != null && server.b.toLowerCase(Locale.ROOT).contains("hypixel");
        // Reset either way, so an ask that was due in the old world never fires in a world off
        // Hypixel.
        locrawAt = hypixel ? tick + LOCRAW_AFTER : 0;
    }

    /** Hook 5, a window click about to be made: true when it was sent here. */
    boolean windowClick(int windowId, int slotId, int button, int mode) {
        return noShopDelay.windowClick(windowId, slotId, button, mode);
    }

    /** Hook 6, a chat line the player sends: true when it was a Lookout command, handled here. */
    boolean onCommand(String message) {
        // Runs first, so a typed /replay is kept as proof even when the line is not a Lookout
        // command.
        replaySeen(message);
        // Trimmed and then split, so args[0] always exists, and is an empty string for a blank
        // line.
        String[] args = message.trim().split("\\s+");
        // Only a lone word counts: "/SOLO" sends "/play bedwars_eight_one", while "/solo now"
        // passes through.
        if (config.playShortcuts && args.length == 1) {
            // "/solo" queues a solo game: the mode's everyday name stands for its /play command.
            for (String[] m : MODES) {
                if (args[0].equalsIgnoreCase("/" + m[1])) {
                    send("/play " + m[0].toLowerCase(Locale.ROOT));
                    return true;
                }
            }
        }
        // Each word of a plain message is matched against the lobby without regard to case, and
        // each player named, other than us, gets a stats line.
        if (config.mentionStats && !message.startsWith("/")) {
            for (String word : message.split("\\W+")) {
                LobbyPlayer p = findInLobby(word);
                if (p != null && !p.self) statsInChat(p.name);
            }
        }
        // Any other line goes on to the server untouched.
        if (!args[0].equalsIgnoreCase("/lookout")) return false;
        if (args.length == 1) {
            show(new SettingsScreen(this));
            return true;
        }
        // The third word, or null when it is missing; sub-commands that need more words read args
        // themselves.
        String arg = args.length > 2 ? args[2] : null;
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "sc":
                if (arg == null) usage("sc <player>");
                else show(new ProfileCardScreen(this, arg));
                break;
            case "lb":
                show(new LeaderboardScreen(this));
                break;
            case "cheats":
                // The guide covers the released checks, the ones the flagger reports to everyone.
                tell(Accent.chat() + I18n.t("commands.cheats"));
                for (Flagger.Check check : Flagger.Check.values()) {
                    if (check.experimental) continue;
                    CheatGuide guide = CheatGuide.of(check);
                    tell("§f" + I18n.t("flagger.short." + check.name()) + "§7: " + I18n.t(guide.whatKey()) + " §f"
                            + I18n.t("cheats.spot") + " §7" + I18n.t(guide.spotKey()));
                }
                break;
            case "rush":
                List<String> rush = alerts.rushLines();
                if (rush.isEmpty()) tell("§7" + I18n.t("cmd.rush_none"));
                rush.forEach(this::tell);
                break;
            case "bookmarks":
                if (bookmarks.isEmpty()) tell("§7" + I18n.t("cmd.bookmarks_none"));
                bookmarks.forEach(this::tell);
                break;
            case "share":
                share("month".equalsIgnoreCase(arg));
                break;
            case "reportwho":
                show(reportGate(new ReportWhoScreen(this, null)));
                break;
            case "report":
                // "flag:<category>" comes from the flagger's report link and preselects the category.
                String cheat = args.length > 3 && args[3].startsWith("flag:") ? args[3].substring(5) : null;
                if (arg == null) usage("report <player>");
                else show(reportGate(new ReportScreen(this, arg, null, cheat)));
                break;
            case "tag":
                tag(args);
                break;
            case "untag":
                if (arg == null) usage("untag <player>");
                else if (personal.remove(tagKey(arg), arg)) {
                    tagsChanged();
                    tell("§a" + I18n.t("cmd.untagged", arg));
                } else tell("§7" + I18n.t("cmd.not_tagged", arg));
                break;
            case "tags":
                if (personal.all().isEmpty()) tell("§7" + I18n.t("cmd.tags_none"));
                // Cheater tags stay in the store but are left out of this list.
                for (PersonalTags.Tag t : personal.all().values()) {
                    if (t.kind != PersonalTags.Kind.CHEATER) tell("§" + t.kind.colorCode + t.name + " §7"
                            + I18n.t("tag." + t.kind.name()) + (t.note.isEmpty() ? "" : " §8- §7" + t.note));
                }
                break;
            case "layout":
                show(new EditLayoutScreen(this, null));
                break;
            case "role":
                role(args);
                break;
            case "link":
                show(WizardScreen.linkStep(this));
                break;
            case "tour":
                menu(SettingsScreen::startTutorial);
                break;
            case "new":
                menu(SettingsScreen::showWhatsNew);
                break;
            case "update":
                if (newerVersion() != null) startUpdate();
                else tell("§a" + I18n.t("general.up_to_date", VERSION));
                break;
            case "discord":
                Links.open(Links.DISCORD);
                break;
            case "debug":
                debug(args);
                break;
            case "finder":
                if (!GameFlagger.isTeamMember()) tell("§c" + I18n.t("flagger.not_team"));
                else show(new CheaterFinderScreen(this));
                break;
            case "flagger":
                // Gated as the menu gates the flagger's page.
                if (!GameFlagger.active()) tell("§c" + I18n.t("flagger.not_team"));
                else menu(s -> s.showPage("FLAGGER"));
                break;
            case "profile":
                profile(args);
                break;
            default:
                // The commands page lists every command with what it does.
                menu(SettingsScreen::openCommands);
        }
        // Every /lookout form is taken here, known or not, so none of them reaches the server.
        return true;
    }

    /** One line of a command's answer, in chat whatever the notice routing says: the player asked. */
    private void tell(String text) {
        Notifier.chatLine(text, true, null, null);
    }

    private void usage(String form) {
        tell("§c" + I18n.t("cmd.usage", form));
    }

    /** Opens the settings on the next tick, set to the page or the tour the command wants. */
    private void menu(Consumer<SettingsScreen> at) {
        // The page is set before the screen is queued, so the screen opens already on it.
        SettingsScreen screen = new SettingsScreen(this);
        at.accept(screen);
        show(screen);
    }

    /** /lookout tag <player> sniper|friend [note] */
    private void tag(String[] args) {
        // A kind needs a fourth word, so args[2] exists whenever the code below runs.
        String kind = args.length > 3 ? args[3].toUpperCase(Locale.ROOT) : "";
        if (!kind.equals("SNIPER") && !kind.equals("FRIEND")) {
            usage("tag <player> sniper|friend [note]");
            return;
        }
        // The lobby's spelling of the name, which the table and the cards show.
        LobbyPlayer p = findInLobby(args[2]);
        String name = p != null ? p.name : args[2];
        // Only SNIPER or FRIEND get this far, so valueOf always finds a constant.
        PersonalTags.Kind k = PersonalTags.Kind.valueOf(kind);
        // The note is every word from args[4] on, empty when there are none; a false from set
        // tells tag_full.
        if (!personal.set(tagKey(name), name, k, String.join(" ", Arrays.copyOfRange(args, 4, args.length)))) {
            tell("§c" + I18n.t("cmd.tag_full"));
            return;
        }
        tagsChanged();
        tell("§a" + I18n.t("cmd.tagged", name, I18n.t("tag." + kind)));
    }

    /** /lookout role <1-4> [player]: the role we or a teammate take in this game; with team sync the team learns it. */
    private void role(String[] args) {
        // Only a single digit from 1 to 4 counts; any other argument gives 0 and the usage.
        int n = args.length > 2 && args[2].matches("[1-4]") ? Integer.parseInt(args[2]) : 0;
        String team = teamKey();
        if (n == 0) usage("role <1-4> [player]");
        else if (!inGameNow()) tell("§c" + I18n.t("cmd.role_no_game"));
        else if (team == null) tell("§c" + I18n.t("cmd.role_no_team"));
        else {
            // The lobby's spelling of the name, which the team panel shows.
            LobbyPlayer p = args.length > 3 ? findInLobby(args[3]) : null;
            // A name not in the lobby is kept as typed; with no name given, the role is ours.
            String name = p != null ? p.name : args.length > 3 ? args[3] : selfName();
            // Keyed by lower-case name, which is how roleOf and teamCalls read it.
            roles.put(name.toLowerCase(Locale.ROOT), n);
            if (config.teamSync) io.execute(() -> api.teamRole(team, name, n));
            tell("§a" + I18n.t("cmd.role_set", name, n));
        }
    }

    /** The role the player took in our team this game; 0 for none. */
    private int roleOf(String name) {
        return roles.getOrDefault(name.toLowerCase(Locale.ROOT), 0);
    }

    /** The key our tag on the player goes under: the table's key in the lobby, the name out of it. */
    private String tagKey(String name) {
        LobbyPlayer p = findInLobby(name);
        // In the lobby the key comes from the table, so a tag set here matches the row it shows
        // on.
        return p != null ? tab.personalKey(p) : PersonalTags.nameKey(name);
    }

    private void tagsChanged() {
        // Saved first, then the table is rebuilt so that it reads the new tags.
        save(personal::save, TAGS);
        tab.invalidate();
    }

    /** Makes a card of the session or of the month through the API and links it in chat. */
    private void share(boolean month) {
        SessionTracker.Snapshot s = session.snapshot();
        // The session counts as empty when its wins, losses, final kills and final deaths are all
        // 0; the month counts as empty when it has no games.
        if (month ? !monthly.hasGames() : s.wins + s.losses + s.finalKills + s.finalDeaths == 0) {
            tell("§7" + I18n.t("cmd.share_empty"));
            return;
        }
        // The session's numbers are its snapshot's fields; the month's are counted from its base.
        JsonObject card = month ? new JsonObject() : GSON.toJsonTree(s).getAsJsonObject();
        card.addProperty("kind", month ? "month" : "session");
        card.addProperty("name", selfName());
        if (month) {
            card.addProperty("month", YearMonth.now().toString());
            card.addProperty("finalKills", monthly.finalsThisMonth());
            card.addProperty("finalDeaths", monthly.finalDeathsThisMonth());
            card.addProperty("wins", monthly.winsThisMonth());
            card.addProperty("losses", monthly.lossesThisMonth());
        } else card.addProperty("stars", starsGained());
        postCard(card);
    }

    /** Makes the card through the API and links it in chat; with autoClip its link goes to the clipboard. */
    private void postCard(JsonObject card) {
        UUID self = selfUuid();
        // Only a game card made in a ranked lobby is remembered, so that recordRanked can complete
        // it.
        boolean ranked = lobby.mode() == GameMode.RANKED && "game".equals(card.get("kind").getAsString());
        async(() -> api.gameCard(card, self, config.installId), url -> {
            if (url == null) {
                tell("§c" + I18n.t("cmd.share_failed"));
                return;
            }
            // The id is whatever follows the last slash, so a URL ending in /abc gives abc.
            if (ranked) rankedCard = url.substring(url.lastIndexOf('/') + 1);
            if (config.autoClip) axu.e(url);
            Notifier.chatLink(I18n.t("cmd.shared"), url, url);
        });
    }

    /** Debug information in chat; with a note it goes to the team as a bug report, the log along. */
    private void debug(String[] args) {
        String info = "Lookout " + VERSION + " on " + platform + ", backend " + config.apiBaseUrl
                + "\nmode " + lobby.modeKey() + ", map " + panels.mapName() + ", " + lobby.players().size()
                + " players, in game " + inGameNow()
                + "\nteam " + isTeam() + ", linked " + config.linkedOnce + ", language " + config.language
                + "\nlunar icons: " + LunarIcons.status() + "\ntab capture: "
                + (TabOverlay.captureResult == null ? "none yet" : TabOverlay.captureResult);
        for (String line : info.split("\n")) tell("§7" + line);
        // The next tab drawn is captured, for the next look.
        TabOverlay.captureNextOpen = true;
        if (args.length < 3) {
            tell("§8" + I18n.t("cmd.debug_hint"));
            return;
        }
        // Every word after "debug" makes up the note.
        String note = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String name = selfName();
        async(() -> {
            String log;
            // The log is read on the pool thread; a missing log is sent as "no log".
            try {
                log = new String(Files.readAllBytes(file("lookout-log.txt").toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                log = "no log";
            }
            return api.bug(name, note, info + "\n" + log);
        }, ok -> tell(ok ? "§a" + I18n.t("cmd.bug_sent") : "§c" + I18n.t("cmd.bug_failed")));
    }

    /** /lookout profile share <n> and profile import <code>: presets travel as short codes. */
    private void profile(String[] args) {
        // Only four-word forms count, such as "profile share 2" or "profile import CODE"; anything
        // else leaves what empty and ends in the usage.
        String what = args.length == 4 ? args[2].toLowerCase(Locale.ROOT) : "";
        // Presets are numbered from 1, as the settings' share button types them.
        int n = what.equals("share") && args[3].matches("\\d{1,2}") ? Integer.parseInt(args[3]) : 0;
        if (n >= 1 && n <= config.customPresets.size()) {
            JsonObject settings = GSON.toJsonTree(config.customPresets.get(n - 1)).getAsJsonObject();
            async(() -> api.shareProfile(settings), code -> {
                if (code == null) {
                    tell("§c" + I18n.t("cmd.profile_failed"));
                    return;
                }
                axu.e(code);
                tell("§a" + I18n.t("cmd.profile_code", code));
            });
        } else if (what.equals("import")) {
            // Upper-cased, so a code can be typed in any case.
            String code = args[3].toUpperCase(Locale.ROOT);
            async(() -> {
                JsonObject settings = api.profile(code);
                try {
                    // Bad JSON gives null just as an unknown code does, so importPreset tells both
                    // the same way.
                    return settings == null ? null : GSON.fromJson(settings, CustomPreset.class);
                } catch (JsonParseException e) {
                    return null;
                }
            }, this::importPreset);
        } else usage("profile share <n> | profile import <code>");
    }

    private void importPreset(CustomPreset preset) {
        if (preset == null) {
            tell("§c" + I18n.t("cmd.profile_unknown"));
            return;
        }
        // A negative index means that no slot is free.
        int i = config.addPreset(I18n.t("presets.base_name"));
        if (i < 0) {
            tell("§c" + I18n.t("presets.full", 10));
            return;
        }
        // The shared name when it is free, else the numbered one the new slot got.
        String wanted = preset.name;
        preset.name = config.customPresets.get(i).name;
        // The import replaces the new slot whole, then renamePreset tries the shared name.
        config.customPresets.set(i, preset);
        config.renamePreset(i, wanted);
        saveConfig();
        tell("§a" + I18n.t("cmd.profile_imported", preset.name));
    }

    /** Hook 7, after an entity's name label. */
    void afterLabel(Object entity) {
        // The name hook runs the label hook inside it, so both fire for one name in a row.
        if (entity == labelled) return;
        // Set before any work, so the second hook for this name returns at once.
        labelled = entity;
        pk e = (pk) entity;
        biu rm = ave.A().af();
        float pt = partialTicks();
        // Each axis blends two of the entity's values by pt and subtracts one of rm's; at pt 0.5
        // it lands halfway between the two values.
        levelHead.afterName(e, e.P + (e.s - e.P) * pt - rm.h, e.Q + (e.t - e.Q) * pt - rm.i,
                e.R + (e.u - e.R) * pt - rm.j);
    }

    /** Hook 8, the end of the world pass. */
    void renderWorld() {
        panels.renderWorld();
        levelHead.worldDone(partialTicks());
        // Cleared so that the first label hook of the next frame is not skipped.
        labelled = null;
    }

    /**
     * How far the frame is between the last tick and the next. The game's timer keeps it private;
     * a tick lasts 50 ms, and this hub sees each tick start.
     */
    private float partialTicks() {
        // Example: 25 ms after the tick began gives 0.5, and a frame later than 50 ms is held at
        // 1.
        return Math.min(1f, (System.nanoTime() - tickAt) / 50_000_000f);
    }

    // ---- settings and look ----

    LookoutConfig config() {
        return config;
    }

    void saveConfig() {
        // An unreadable config is never written over, so its file is kept as it was; the
        // appearance file is written either way.
        if (!config.unreadable) save(config::save, CONFIG);
        save(f -> Appearance.save(f, Accent.named(config.accent), Accent.custom(), config.tabScale), APPEARANCE);
    }

    /** A setting the table draws from changed: rebuild it now. */
    void tabChanged() {
        tab.invalidate();
    }

    void applyLanguage() {
        I18n.use(config.language, ave.A().t.aN);
        tab.invalidate();
    }

    void setAccent(Accent accent) {
        // The custom colour is whatever the sliders last previewed.
        if (accent == Accent.CUSTOM) config.accentCustom = Accent.toHex(Accent.custom());
        config.accent = accent.name();
        Draw.useAccent(accent);
        saveConfig();
    }

    /** Shows a custom colour while its sliders move, without saving it. */
    void previewCustomAccent(int rgb) {
        Accent.custom(rgb);
        Draw.useAccent(Accent.CUSTOM);
    }

    void previewMode(GameMode mode) {
        tab.setPreviewMode(mode);
    }

    int[] previewTab(avr res) {
        return tab.drawPreview(res);
    }

    ProviderKeys keys() {
        return keys;
    }

    /** False when the key is not one; a key or the urchinEnabled switch takes effect at once. */
    boolean setKey(ProviderKeys.Provider provider, String key) {
        // A rejected key saves nothing and changes nothing.
        if (!keys.set(provider, key)) return false;
        save(keys::save, KEYS);
        useUrchinKey();
        tab.invalidate();
        return true;
    }

    private void useUrchinKey() {
        // With urchinEnabled off, an empty key is sent, whatever key is stored.
        urchin.useKey(config.urchinEnabled ? keys.get(ProviderKeys.Provider.URCHIN) : "");
    }

    UrchinRepository urchin() {
        return urchin;
    }

    // ---- the game being played ----

    GameMode playingMode() {
        return lobby.mode();
    }

    /** The mode in words, such as "Bed Wars Solo"; null outside a known mode. */
    String playingModeName() {
        GameMode mode = lobby.mode();
        if (mode == null) return null;
        String size = modeName();
        // Example: a Solo locraw key gives the mode's name followed by " Solo"; with no team size,
        // the mode's name stands alone.
        return I18n.t("mode." + mode.name()) + (size == null ? "" : " " + size);
    }

    /** The Bed Wars team size locraw told, such as "Solo"; null when it told none. */
    String modeName() {
        for (String[] m : MODES) {
            // A prefix match, so any key that starts with one of those in MODES gets its size
            // name.
            if (lobby.modeKey().startsWith(m[0])) return m[1];
        }
        return null;
    }

    String selfName() {
        return lobby.selfName();
    }

    private UUID selfUuid() {
        ave mc = ave.A();
        // Null while mc.h is null.
        return mc.h == null ? null : mc.h.aK();
    }

    /** A game started in this world and is still on. */
    boolean inGameNow() {
        return alerts.inLiveGame();
    }

    boolean inReplay() {
        return lobby.inReplay();
    }

    /** The other players of this game or replay. */
    List<String> playersAround() {
        List<String> out = new ArrayList<>();
        for (LobbyPlayer p : lobby.players()) {
            if (!p.self) out.add(p.name);
        }
        return out;
    }

    List<PastGame> pastGames() {
        return pastGames;
    }

    LobbyPlayer findInLobby(String name) {
        for (LobbyPlayer p : lobby.players()) {
            // Matched without regard to case, and the first match wins; null for a name outside
            // the lobby.
            if (p.name.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    PlayerResult knownResult(LobbyPlayer player) {
        return stats.result(player.uuid);
    }

    boolean isNicked(LobbyPlayer player) {
        return tab.nickVerdict(player) == NickDetector.Verdict.NICKED;
    }

    /** Streamer mode hides our own stats. */
    boolean streamerHides(String name) {
        return config.streamerMode && name.equalsIgnoreCase(selfName());
    }

    /** Looks a name up with Mojang, then its stats; the answer comes on the game thread. */
    void lookupName(String name, StatsRepository.NameLookup answer) {
        // The answer is queued to the game thread rather than run on the thread of the fetch.
        stats.lookupName(name, (n, uuid, r, exists) -> ave.A().a((Runnable) () -> answer.found(n, uuid, r, exists)));
    }

    /** The ranked stats known for the name, asking for them when due. */
    RbwStats rbwOf(String name) {
        // Asks only while the rbw switch is on; the stored stats are returned either way, and may
        // be null until they are fetched.
        if (flags.allowed("rbw")) rbw.request(Collections.singletonList(name));
        return rbw.get(name);
    }

    RbwRepository.State rbwStateOf(String name) {
        return rbw.state(name);
    }

    /** Our recent ranked games, newest first as the API gives them. */
    List<RbwStats.Game> myRankedGames() {
        RbwStats me = rbwOf(selfName());
        // An empty list when our stats, or their games, are not known.
        return me == null || me.recentGames == null ? Collections.<RbwStats.Game>emptyList() : me.recentGames;
    }

    /** Our recent ranked games the player was in. */
    List<RbwStats.Game> rankedGamesWith(String name) {
        List<RbwStats.Game> out = new ArrayList<>();
        // A game counts once, however many times the name appears in it.
        for (RbwStats.Game g : myRankedGames()) {
            for (String p : g.players()) {
                if (p.equalsIgnoreCase(name)) {
                    out.add(g);
                    break;
                }
            }
        }
        return out;
    }

    /** While ranked stats are not live yet, the ranked views say they are coming. */
    boolean rankedSoon() {
        return !flags.allowed("ranked_live");
    }

    /** The player's threat, weighed like the alert weighs it. */
    ThreatLevel threatOf(BedwarsStats s, LobbyPlayer player) {
        // Without a lobby player, the name comes from the stats, and neither Urchin tags nor the
        // nick verdict play any part.
        String name = player != null ? player.name : s.name;
        UrchinTag.Level urchinLevel = player == null ? null : UrchinTag.strongest(tab.urchinTags(player));
        // A confirmed Urchin tag or a verified cheat makes the level EXTREME before any stats are
        // weighed.
        boolean cheater = urchinLevel == UrchinTag.Level.CONFIRMED || verifiedCheat(name) != null;
        // As in the alert, a friend's tag is no report.
        PersonalTags.Tag own = personalTagOf(name, player);
        // && binds first: our own tag other than a friend's, or an Urchin cheater report or sniper
        // tag, raises one level; caution and info tags count for nothing.
        boolean reported = own != null && own.kind != PersonalTags.Kind.FRIEND
                || urchinLevel == UrchinTag.Level.CHEATER_REPORT || urchinLevel == UrchinTag.Level.SNIPER;
        return config.scorer().score(ThreatInput.of(s, player != null && isNicked(player), cheater, reported));
    }

    String verifiedCheat(String name) {
        return flags.verifiedCheat(name);
    }

    List<UrchinTag> urchinTags(LobbyPlayer player) {
        return tab.urchinTags(player);
    }

    String badgeOf(LobbyPlayer player) {
        return flags.badge(player.uuid);
    }

    /** Our own tag on the player; one out of the lobby is found by the name the tag keeps. */
    PersonalTags.Tag personalTagOf(String name, LobbyPlayer player) {
        if (player != null) return tab.personalTag(player);
        for (Map.Entry<String, PersonalTags.Tag> e : personal.all().entrySet()) {
            // Compared against the stored name without regard to case; the first tag found wins.
            if (name.equalsIgnoreCase(e.getValue().name)) return personal.get(e.getKey(), name);
        }
        return null;
    }

    jy skinOf(LobbyPlayer player) {
        // Only a version 4 uuid is a real account to fetch a skin for.
        return Skins.of(player.name, player.uuid.version() == 4 ? player.uuid : null, isNicked(player));
    }

    jy skinOfName(String name) {
        LobbyPlayer p = findInLobby(name);
        return p != null ? skinOf(p) : Skins.of(name, null, false);
    }

    boolean isLookoutUser(UUID uuid) {
        return users.isUser(uuid);
    }

    boolean isLookoutDev(UUID uuid) {
        return "DEV".equals(flags.badge(uuid));
    }

    // ---- pins, HUDs and the session ----

    boolean isPinned(String name) {
        for (String p : config.pins) {
            if (p.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** Pins the player; past the cards there is room for, the oldest pin makes way. */
    void pin(String name) {
        if (isPinned(name)) return;
        // Example: with the pins full, a new name drops pins[0], which is the oldest.
        if (config.pins.size() >= PinnedCardHud.MAX) config.pins.remove(0);
        config.pins.add(name);
        saveConfig();
    }

    void unpin(String name) {
        // Drops every pin equal to the name, without regard to case.
        config.pins.removeIf(name::equalsIgnoreCase);
        saveConfig();
    }

    PinnedCardHud pinnedCard() {
        return pinned;
    }

    SessionHud sessionHud() {
        return sessionHud;
    }

    PingHud pingHud() {
        return pingHud;
    }

    PartyHud partyHud() {
        return partyHud;
    }

    TimersHud timers() {
        return timers;
    }

    GamePanels panels() {
        return panels;
    }

    /** A new session starts from the next stats fetched. */
    void resetSession() {
        // Every per-mode session goes too, and a null selfStats makes the next fetch count as
        // fresh.
        session = new SessionTracker();
        sessions.clear();
        sessionDay = LocalDate.now();
        selfStats = null;
        startStar = -1;
    }

    void toggleSessionPause() {
        session.togglePause();
    }

    boolean sessionPaused() {
        return session.paused();
    }

    /** Stars gained since the session began. */
    private int starsGained() {
        // startStar is set whenever selfStats is, so it is never -1 here; a star lower than the
        // start gives 0.
        return selfStats == null ? 0 : Math.max(0, selfStats.star - startStar);
    }

    /** Withdraws the ping we shared. */
    void stopSharingPing() {
        UUID self = selfUuid();
        io.execute(() -> api.forgetPing(self, config.pingKey));
    }

    /** Redraws the chat lines that carry a tag in the new format. */
    void refreshChatTags() {
        // Each kept line is re-printed under its own id.
        tagged.forEach((id, line) -> printTagged(id, (String) line[0], (eu) line[1]));
    }

    // ---- reports and the account ----

    /** The screen itself once the account is known linked, else the link screen leading to it. */
    axu reportGate(axu next) {
        return config.linkedOnce ? next : new LinkFirstScreen(this, next);
    }

    /** Whether our account is linked; null when the API could not say. Answered on the game thread. */
    void checkLinked(Consumer<Boolean> answer) {
        // me.linked is passed on as a Boolean; when there is no answer, null is passed.
        askMe(me -> answer.accept(me == null ? null : me.linked));
    }

    /** Asks /v1/me about us and takes in the team flag and the link; null without a player or an answer. */
    private void askMe(Consumer<LookoutApi.Me> answer) {
        UUID self = selfUuid();
        // With no mc.h yet, the answer is null and is given at once, on the calling thread.
        if (self == null) {
            answer.accept(null);
            return;
        }
        String name = selfName();
        async(() -> api.me(self.toString(), name), me -> {
            if (me != null) {
                // The team flag is taken from every answer.
                GameFlagger.team(me.team);
                // linkedOnce only ever goes from false to true, and it is saved once, when it
                // changes.
                if (me.linked && !config.linkedOnce) {
                    config.linkedOnce = true;
                    saveConfig();
                }
            }
            answer.accept(me);
        });
    }

    boolean isTeam() {
        return GameFlagger.isTeamMember();
    }

    /** Sends a report; the API's status comes back on the game thread. */
    void sendReport(String name, List<String> cheats, String proof, String gameId, String link, String note,
                    String evidence, Consumer<String> answer) {
        String self = selfUuid().toString();
        String me = selfName();
        // A report that carries a ranked game id counts as ranked even outside a ranked lobby.
        boolean ranked = playingMode() == GameMode.RANKED || gameId != null;
        async(() -> api.report(self, me, name, cheats, proof, gameId, link, note, ranked, evidence), answer);
    }

    /** Tells the player how the report went. */
    void reportAnswer(String name, String status) {
        // Only "ok" shows in green; each status has its own key, report.answer.<status>.
        Notifier.say(Notifier.Kind.REPORT, ("ok".equals(status) ? "§a" : "§c") + I18n.t("report.answer." + status, name));
    }

    /** The server's own report command for the player, null where we know none. */
    String serverReportCommand(String name) {
        bde server = ave.A().D();
        // Known only on Hypixel, which the server address tells.
        return server != null && server.b.toLowerCase(Locale.ROOT).contains("hypixel") ? "/wdr " + name : null;
    }

    void openServerReport(String command) {
        send(command);
    }

    /** The last replay shared in chat, to offer as proof; null when none was. */
    String lastReplayShare() {
        return lastReplay;
    }

    private void replaySeen(String text) {
        Matcher replay = REPLAY.matcher(text);
        // The last id seen wins, and a line without one leaves it as it was.
        if (replay.find()) lastReplay = replay.group(1);
    }

    /** Asks the ranked server to play the game's replay. */
    void watchReplay(String gameId) {
        send("/replay " + gameId);
    }

    List<String> flaggedChecks(String name) {
        return flagger.flaggedChecks(name);
    }

    String flagEvidence(String name) {
        return flagger.evidenceOf(name);
    }

    List<String[]> flaggedPlayers() {
        return flagger.flaggedPlayers();
    }

    /** The ranked leaderboards, null when they could not be had; answered on the game thread. */
    void leaderboards(Consumer<Map<String, List<LookoutApi.LbRow>>> answer) {
        async(api::leaderboards, answer);
    }

    // ---- versions and the platform ----

    /** The latest version when it is newer than this one, else null. */
    String newerVersion() {
        String latest = flags.latest();
        if (latest == null) return null;
        String[] a = latest.split("\\."), b = VERSION.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int d = Integer.compare(part(a, i), part(b, i));
            if (d != 0) return d > 0 ? latest : null;
        }
        return null;
    }

    private static int part(String[] version, int i) {
        // A missing or non-numeric part counts as 0, and at most nine digits are parsed, so no
        // part overflows an int.
        return i < version.length && version[i].matches("\\d{1,9}") ? Integer.parseInt(version[i]) : 0;
    }

    /** Sends the player to the download page of the new version. */
    void startUpdate() {
        Links.open(Links.WEBSITE);
    }

    String backend() {
        return config.apiBaseUrl;
    }

    /** The naming scheme and client the agent found, such as "official/lunar". */
    String platformName() {
        return platform;
    }

    boolean isLunarClient() {
        return platform.contains("lunar");
    }

    boolean isLunarForge() {
        return platform.endsWith("lunar-forge");
    }

    /** Lunar draws its own name tags, which the labels then sit beside. */
    boolean lunarNameTags() {
        return isLunarClient();
    }

    boolean onFabric() {
        return platform.endsWith("/fabric");
    }

    // ---- what the settings do in play ----

    /** The keys the settings bind: the menu, callouts, bookmark, pin the last killer, reset the session, the tab toggle. */
    private void boundKeys(ave mc) {
        // This swap comes before any call to pressed: last tick's set becomes keysWere, and a
        // fresh set fills for this tick.
        keysWere = keysDown;
        keysDown = new HashSet<>();
        if (pressed(config.effectiveMenuKey())) mc.a(new SettingsScreen(this));
        for (Callout c : config.callouts) {
            // Only in a game, and a held key calls once.
            if (pressed(c.key) && inGameNow()) callout(c.text);
        }
        if (pressed(config.bookmarkKey) && inGameNow()) {
            String map = panels.mapName();
            // Each entry reads like "21:04  <map> 3:07": the clock time, the map or else the mode
            // name, then the game time.
            bookmarks.add(String.format(Locale.ROOT, "%tR  §7%s §f%s", new Date(), map != null ? map : playingModeName(),
                    gameTime()));
            Notifier.say(Notifier.Kind.INFO, "§a" + I18n.t("bookmark.done", gameTime()));
        }
        String killer = alerts.lastKiller();
        if (pressed(config.pinKillerKey) && killer != null) {
            pin(killer);
            Notifier.say(Notifier.Kind.INFO, "§a" + I18n.t("pin.pinned", killer));
        }
        if (pressed(config.sessionResetKey)) {
            resetSession();
            Notifier.say(Notifier.Kind.INFO, "§a" + I18n.t("session.reset_done"));
        }
        boolean tabKey = mc.t.al.d();
        // Flips only on the key's down edge, and is tracked apart from pressed, so it also works
        // with a screen open.
        if (tabKey && !tabKeyWas) tabShown = !tabShown;
        tabKeyWas = tabKey;
    }

    /** True on the tick the key goes down with no screen open; 0 is no key. */
    private boolean pressed(int key) {
        // A key is noted as down even with a screen open, so a key held while a screen closes
        // gives no press.
        if (key <= 0 || !Keyboard.isKeyDown(key)) return false;
        keysDown.add(key);
        return !keysWere.contains(key) && ave.A().m == null;
    }

    /** A callout goes to the game's chat, the team's in a team game, and with team sync to the team's Lookout users. */
    private void callout(String text) {
        send(text);
        String team = teamKey(), me = selfName();
        // Team sync sends the call to the team's other Lookout users; playing alone gives no team
        // key, and nothing is sent.
        if (config.teamSync && team != null) io.execute(() -> api.teamCall(team, me, text));
    }

    /** With team sync, now and then in a game, the calls the other Lookout users of our team made. */
    private void teamCalls() {
        // Runs only every TEAM_EVERY ticks, in a live game, with team sync on and at least one
        // teammate.
        String team = config.teamSync && inGameNow() && tick % TEAM_EVERY == 0 ? teamKey() : null;
        if (team == null) return;
        String me = selfName();
        // A copy for the request; the answer moves teamSince to the newest call, so each call
        // shows once.
        long since = teamSince;
        async(() -> api.team(team, since), state -> {
            if (state != null && state.has("roles")) {
                // The team's roles overwrite ours under lower-case names.
                for (Map.Entry<String, JsonElement> r : state.getAsJsonObject("roles").entrySet()) {
                    roles.put(r.getKey().toLowerCase(Locale.ROOT), r.getValue().getAsInt());
                }
            }
            if (state == null || !state.has("calls")) return;
            for (JsonElement e : state.getAsJsonArray("calls")) {
                JsonObject call = e.getAsJsonObject();
                teamSince = Math.max(teamSince, call.get("at").getAsLong());
                String by = call.get("by").getAsString();
                // Our own calls come back as well, and are skipped.
                if (!by.equalsIgnoreCase(me)) {
                    Notifier.say(Notifier.Kind.ALERT, "§e" + by + ": §f" + call.get("call").getAsString());
                }
            }
        });
    }

    /** With party sync, now and then in a party, the players the flaggers of the other members flagged. */
    private void partyFlags() {
        if (!config.partySync || !party.inParty() || tick % TEAM_EVERY != 0) return;
        String key = partyKey(), me = selfName();
        long since = partySince;
        // Each row holds the flagged name, the check, who flagged it and when; partySince moves to
        // the newest time so each row shows once, and our own flags are skipped.
        async(() -> api.partyFlags(key, since), rows -> {
            for (String[] f : rows) {
                partySince = Math.max(partySince, Long.parseLong(f[3]));
                if (f[2].equalsIgnoreCase(me)) continue;
                Notifier.say(Notifier.Kind.FLAG, "§6⚑ §f" + f[0] + " §7" + I18n.t("flagger.short." + f[1]) + " §8· "
                                + I18n.t("flagger.party", f[2]) + " §8[" + Accent.chat() + I18n.t("flagger.report") + "§8]",
                        "/lookout report " + f[0] + " flag:" + GameFlagger.cheatOf(f[1]), "§e" + I18n.t("report.click"));
            }
        });
    }

    /** Our party, named alike by every member: its players and we, in order. */
    private String partyKey() {
        // A sorted set drops repeats and fixes the order, so every member builds the same key:
        // "alex,steve", whichever of the two asks.
        Set<String> names = new TreeSet<>();
        for (String n : party.members()) names.add(n.toLowerCase(Locale.ROOT));
        names.add(selfName().toLowerCase(Locale.ROOT));
        return String.join(",", names);
    }

    /** Our team in this game, named alike by every teammate: its players in order; null without teammates. */
    private String teamKey() {
        // '\0' means we were not found in the lobby; then no one matches and the key is null.
        char mine = '\0';
        for (LobbyPlayer p : lobby.players()) if (p.self) mine = p.teamColor;
        List<String> team = new ArrayList<>();
        for (LobbyPlayer p : lobby.players()) {
            if (mine != '\0' && p.teamColor == mine) team.add(p.name.toLowerCase(Locale.ROOT));
        }
        Collections.sort(team);
        // A team key needs at least two players, so a solo game has none.
        return team.size() < 2 ? null : String.join(",", team);
    }

    /** The game began: its clock starts, auto GL wishes luck and in ranked the map record shows. */
    private void gameStarted() {
        // Only the first start counts; a world change clears gameStartAt.
        if (gameStartAt != 0) return;
        // Team calls are fetched from the game's start, so calls from an earlier game are not
        // shown.
        gameStartAt = teamSince = System.currentTimeMillis();
        roles.clear();
        if (config.autoGl) send(config.glText);
        RankedRecord.WL onMap = record.map(panels.mapName());
        // Shown only in ranked, and only when games are recorded on this map.
        if (config.mapRecord && lobby.mode() == GameMode.RANKED && onMap.games() > 0) {
            Notifier.say(Notifier.Kind.ALERT, "§f" + I18n.t("maprec.line", onMap.name, onMap.wins, onMap.losses,
                    onMap.rate()));
        }
    }

    /** Our own kills and deaths: this game's counts, their times for the replay, and whether we are out. */
    private void ownKill(ChatEvent.Kill k) {
        String me = selfName();
        boolean killer = me.equalsIgnoreCase(k.killer);
        // Counts only after the start, and only kills in which we are the killer or the victim.
        if (gameStartAt == 0 || !killer && !me.equalsIgnoreCase(k.victim)) return;
        if (killer) {
            gameKills++;
            if (k.finalKill) gameFinals++;
        } else {
            gameDeaths++;
            // A final death puts us out of the game, so leaving after it offers no rejoin.
            gameOver |= k.finalKill;
        }
        replayMarks.add((killer ? "§a⚔ " : "§c☠ ") + gameTime());
    }

    /** The time since the game began, as its replay counts it: "3:07". */
    private String gameTime() {
        long s = (System.currentTimeMillis() - gameStartAt) / 1000;
        // Example: 65 seconds gives "1:05".
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** The game ended: the closing message, the losing run, a hint, the weekly feed and the game card. */
    private void gameEnded(String winners) {
        gameOver = true;
        // A whole-word check that ignores case: runs of non-word characters become spaces and the
        // line is padded, so Steve is found in "[MVP+] Steve, Alex" but not inside Steven.
        boolean won = (" " + winners.replaceAll("\\W+", " ") + " ").toLowerCase(Locale.ROOT)
                .contains(" " + selfName().toLowerCase(Locale.ROOT) + " ");
        if (config.autoGg) send(won ? config.ggWin : config.ggLoss);
        // A win ends the losing run, and a loss lengthens it.
        lossRun = won ? 0 : lossRun + 1;
        // Warns at every loss once the run reaches tiltAfter losses in a row.
        if (config.tiltWarning && lossRun >= config.tiltAfter) {
            Notifier.say(Notifier.Kind.INFO, "§e" + I18n.t("tilt.say", lossRun));
        }
        if (config.commandHints) {
            Notifier.say(Notifier.Kind.INFO, "§7" + I18n.t("hints.reportwho"), "/lookout reportwho", null);
        }
        JsonObject game = new JsonObject();
        game.addProperty("kind", "game");
        game.addProperty("name", selfName());
        game.addProperty("mode", playingModeName());
        game.addProperty("map", panels.mapName());
        game.addProperty("won", won);
        game.addProperty("kills", gameKills);
        game.addProperty("finalKills", gameFinals);
        game.addProperty("deaths", gameDeaths);
        if (selfRbw != null && lobby.mode() == GameMode.RANKED) game.addProperty("elo", selfRbw.elo);
        UUID self = selfUuid();
        // The game goes to the weekly feed while weeklyRecap is on, and becomes a card while
        // gameCard is on.
        if (config.weeklyRecap) io.execute(() -> api.weekGame(self, game, config.installId));
        if (config.gameCard) postCard(game);
    }

    /** The player's Bed Wars stats on one chat line, which opens their profile card when clicked. */
    private void statsInChat(String name) {
        lookupName(name, (n, uuid, r, exists) -> {
            // Nothing is shown for an unknown player or a failed fetch.
            if (r == null || !r.isOk()) return;
            BedwarsStats s = r.stats;
            Notifier.say(Notifier.Kind.INFO, StatColors.star(s.star) + " §f" + n + " §7FKDR §" + StatColors.fkdr(s.fkdr)
                    + StatColors.ratio(s.fkdr) + " §7WLR §" + StatColors.wlr(s.wlr) + StatColors.ratio(s.wlr),
                    "/lookout sc " + n, null);
        });
    }

    /** In ranked, a lobby player's chat line shown again behind their ELO; false when it stays as it came. */
    private boolean chatTag(eu message, String name) {
        // Only in ranked, only for a player in the lobby whose ranked stats are already known, and
        // never while chatTag is OFF.
        if ("OFF".equals(config.chatTag) || lobby.mode() != GameMode.RANKED || findInLobby(name) == null
                || rbwOf(name) == null) return false;
        // The sender and the line are kept so that refreshChatTags can re-print them in another
        // format.
        tagged.put(++taggedId, new Object[]{name, message});
        // The chat keeps a hundred lines, so older ones need no redrawing.
        tagged.remove(taggedId - 100);
        printTagged(taggedId, name, message);
        return true;
    }

    /** Prints the line with the chat tag of the format set, in place of the line with that id. */
    private void printTagged(int id, String name, eu message) {
        RbwStats s = "OFF".equals(config.chatTag) ? null : rbwOf(name);
        // RANK_ELO puts the rank, in its colour, before the cell; other formats show the cell
        // alone; a player with no stats gets no tag.
        String tag = s == null ? "" : "§7[" + ("RANK_ELO".equals(config.chatTag)
                ? "§" + RbwStats.colorOf(s.rank) + s.rank + " " : "") + s.cell() + "§7] §r";
        Notifier.replace(new fa(tag).a(message), id);
    }

    /** Our totals fed to this week's count; the first stats of a new week sum up the week before in chat. */
    private void week() {
        // Read before update, since update starts the count again when the week turns.
        int wins = weekly.winsThisMonth(), losses = weekly.lossesThisMonth(), finals = weekly.finalsThisMonth();
        double fkdr = weekly.fkdr();
        // The count's month key is this week's Monday; false means nothing changed, and nothing is
        // saved.
        if (!weekly.update(selfStats, LocalDate.now().with(DayOfWeek.MONDAY).toString())) return;
        save(weekly::save, WEEK);
        // Within a week the count only grows; a new week starts it again from nothing.
        if (!config.weeklyRecap || wins + losses == 0 || weekly.winsThisMonth() + weekly.lossesThisMonth() > 0) return;
        Notifier.say(Notifier.Kind.INFO, "§f" + I18n.t("week.recap", wins + losses, wins, finals, StatColors.ratio(fkdr))
                + (selfRbw == null ? "" : " §8· §7ELO " + selfRbw.cell()));
    }

    /** Our star, seen anew: reaching a new prestige is shared once; lastStar keeps the star seen last. */
    private void milestone(int star) {
        if (star == config.lastStar) return;
        // Before any star was seen there is nothing to compare with, so nothing is reached.
        if (config.shareMilestones && config.lastStar > 0 && star / 100 > config.lastStar / 100) {
            UUID self = selfUuid();
            io.execute(() -> api.milestone(self, star / 100 * 100, config.installId));
        }
        // Saved on every change of star, whether it was shared or not.
        config.lastStar = star;
        saveConfig();
    }

    /** What changed in our ranked stats: a better place on the leaderboard, the way to the ELO goal. */
    private void rankedNews(RbwStats before, RbwStats now) {
        // A lower position is higher on the board; without earlier stats nothing is said, so the
        // first fetch is quiet here.
        if (config.lbAlerts && before != null && now.position != null
                && (before.position == null || now.position < before.position)) {
            Notifier.say(Notifier.Kind.INFO, "§6" + I18n.t(before.position == null ? "lb.entered" : "lb.climbed",
                    now.position));
        }
        // Stays quiet with no goal set or an unchanged ELO; the first fetch always goes on.
        if (config.eloGoal <= 0 || before != null && before.elo == now.elo) return;
        // Example: with a goal of 1500, an ELO of 1420 tells 80 left; going from 1490 to 1510 says
        // reached once, and later gains above the goal say nothing.
        if (now.elo < config.eloGoal) {
            Notifier.say(Notifier.Kind.INFO, "§7" + I18n.t("goal.left", config.eloGoal - now.elo, config.eloGoal));
        } else if (before == null || before.elo < config.eloGoal) {
            Notifier.say(Notifier.Kind.INFO, "§a" + I18n.t("goal.reached", config.eloGoal));
        }
    }

    /** With one session per mode, the session of the mode played becomes the one counting. */
    private void modeSession() {
        // Ranked has its own session, and other modes go by their team size name; with no name,
        // there is no switch.
        String mode = lobby.mode() == GameMode.RANKED ? "RANKED" : modeName();
        if (!config.perModeSession || mode == null) return;
        // A new mode's tracker is given our last stats first.
        SessionTracker next = sessions.computeIfAbsent(mode, m -> {
            SessionTracker fresh = new SessionTracker();
            if (selfStats != null) fresh.onStats(selfStats);
            return fresh;
        });
        if (next == session) return;
        // The old session is paused and the new one is run, so only one session counts at a time.
        if (!session.paused()) session.togglePause();
        if (next.paused()) next.togglePause();
        session = next;
    }

    /** Says the text in chat as the player, or runs it as a command; blank text is not sent. */
    private void send(String text) {
        ave mc = ave.A();
        if (mc.h != null && !text.trim().isEmpty()) mc.h.e(text);
    }

    // ---- helpers ----

    /** Feeds our own fresh stats to the session, the monthly totals and, in ranked, the history. */
    private void followSelf() {
        // With autoSession on, the first fetch of a new day starts a new session.
        if (config.autoSession && !sessionDay.equals(LocalDate.now())) resetSession();
        modeSession();
        for (LobbyPlayer p : lobby.players()) {
            if (!p.self) continue;
            PlayerResult r = stats.result(p.uuid);
            // Compared by reference, so a stored result is fed only once.
            if (r != null && r.isOk() && r.stats != selfStats) {
                selfStats = r.stats;
                session.onStats(selfStats);
                // The paused sessions of the other modes move their base along without counting.
                for (SessionTracker s : sessions.values()) if (s != session) s.onStats(selfStats);
                if (startStar < 0) startStar = selfStats.star;
                milestone(selfStats.star);
                if (monthly.update(selfStats, YearMonth.now().toString())) save(monthly::save, MONTHLY);
                week();
            }
        }
        if (lobby.mode() != GameMode.RANKED) return;
        RbwStats me = rbwOf(selfName());
        // The same reference means this result was handled already.
        if (me == null || me == selfRbw) return;
        rankedNews(selfRbw, me);
        selfRbw = me;
        recordRanked(me);
    }

    /**
     * Writes our ranked games into the history, oldest first. A game is new while none of its
     * players was seen at or after its time, since recording one stamps its players with it.
     */
    private void recordRanked(RbwStats me) {
        if (me.recentGames == null) return;
        List<RbwStats.Game> games = new ArrayList<>(me.recentGames);
        // Oldest first, so each game stamps its players before a later game is checked, and fresh
        // ends up as the newest new game.
        games.sort(Comparator.comparingLong(g -> g.at));
        RbwStats.Game fresh = null;
        for (RbwStats.Game g : games) {
            boolean seen = false;
            for (String p : g.players()) {
                RankedHistory.Entry e = history.get(p);
                // Example: a player last seen at 500 marks a game at 480 as already recorded,
                // while a game at 520 whose players were all last seen before 520 is new.
                seen |= e != null && e.last >= g.at;
            }
            if (seen) continue;
            // Our team's roles are those of the newest game, the one played last.
            boolean last = g == games.get(games.size() - 1);
            history.record(g.teammates == null ? Collections.<String>emptyList() : g.teammates,
                    g.opponents == null ? Collections.<String>emptyList() : g.opponents, g.won, last ? roles : null, g.at,
                    selfName());
            if (config.mapRecord) record.record(last ? roleOf(selfName()) : 0, g.map, g.won);
            fresh = g;
        }
        if (fresh != null) save(history::save, HISTORY);
        if (fresh != null && config.mapRecord) save(record::save, RECORD);
        // The card waits until a new game shows up, then gets that game's replay id and result,
        // and is dropped.
        if (fresh != null && rankedCard != null) {
            // The newest new game is the one the card was made for: its replay, result and ranked data go on it.
            JsonObject data = new JsonObject();
            data.addProperty("eloDiff", fresh.eloDiff);
            data.addProperty("mvp", fresh.mvp);
            String card = rankedCard, replay = fresh.gameId, result = fresh.won ? "win" : "loss";
            UUID self = selfUuid();
            io.execute(() -> api.gameExtras(card, self, config.installId, replay, result, data));
            rankedCard = null;
        }
    }

    /** Asks the community reports on the names not asked in this world. */
    private void askCommunity(List<LobbyPlayer> players) {
        List<String> fresh = new ArrayList<>();
        for (LobbyPlayer p : players) {
            // add gives false for a name already asked in this world, so each name is asked once
            // until the world changes.
            if (communityAsked.add(p.name.toLowerCase(Locale.ROOT))) fresh.add(p.name);
        }
        if (fresh.isEmpty()) return;
        // Only the first number of each answer is kept, under the lower-case name.
        io.execute(() -> api.communityFlags(fresh).forEach((n, c) -> community.put(n.toLowerCase(Locale.ROOT), c[0])));
    }

    /** Opens the screen on the next tick. */
    private void show(axu screen) {
        // Only the last screen asked for before the next tick opens.
        opening = screen;
    }

    /** Runs the slow work off the game thread and hands its result to the game thread. */
    private <T> void async(Supplier<T> work, Consumer<T> answer) {
        io.execute(() -> {
            // answer gets the result as it is, null included, so every handler checks for null.
            T result = work.get();
            ave.A().a((Runnable) () -> answer.accept(result));
        });
    }

    /**
     * Lets save take method references such as config::save, as well as lambdas that throw
     * IOException.
     */
    private interface Store {
        void save(File file) throws IOException;
    }

    private void save(Store store, String name) {
        try {
            store.save(file(name));
        } catch (IOException e) {
            // A failed save is printed and play goes on, with what is in memory left as it was.
            System.err.println("[Lookout] could not save " + name + ": " + e);
        }
    }

    private File file(String name) {
        return new File(dir, name);
    }
}
