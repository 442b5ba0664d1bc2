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
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.encounters.RankedHistory;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.net.SelfPing;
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

import java.io.File;
import java.io.IOException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import unnamed.eu;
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

    /** Past games of this session a report can be sent from. */
    static final class PastGame {
        final String label;
        final List<String> players;

        PastGame(String label, List<String> players) {
            this.label = label;
            this.players = players;
        }
    }

    private final File dir;
    private final String platform;
    private final LookoutConfig config;
    private final ProviderKeys keys;
    private final PersonalTags personal;
    private final MonthlyStats monthly;
    private final RankedHistory history;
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
    private final RemoteFlags flags;
    private final LookoutUsers users;
    private final PartyTracker party = new PartyTracker();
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
    private final List<PastGame> pastGames = new ArrayList<>();

    private SessionTracker session = new SessionTracker();
    /** Our own stats as last fed to the session, and our star when the session began (-1 unknown). */
    private BedwarsStats selfStats;
    private int startStar = -1;
    private RbwStats selfRbw;
    private int tick;
    private long tickAt = System.nanoTime();
    private boolean menuKeyWas, wizardShown, meAsked, updateSaid, locrawAsked;
    /** The tick /locraw is due at, 0 for none. */
    private int locrawAt;
    /** A screen to open on the next tick: a command typed in chat is sent before the chat closes. */
    private axu opening;
    /** The entity the last label hook named, since one name fires both label hooks. */
    private Object labelled;

    LookoutGame(File dir, String platform) {
        this.dir = dir;
        this.platform = platform;
        AppDir.use(dir);
        config = LookoutConfig.load(file(CONFIG));
        // The accent and the tab scale live in their own small file, which wins over the config.
        Appearance look = Appearance.load(file(APPEARANCE));
        if (look != null) {
            config.accent = look.accent;
            config.accentCustom = look.custom;
            if (look.tabScale != null) config.tabScale = look.tabScale;
        }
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

        HttpTransport http = new UrlTransport();
        api = new LookoutApi(config.apiBaseUrl, VERSION, http, config.installId);
        MojangNames mojang = new MojangNames(http);
        Skins.use(mojang);
        Skins.useDisk(file("lookout-skins.json"));
        stats = new StatsRepository(api, mojang, io);
        rbw = new RbwRepository(api, io);
        urchin = new UrchinRepository(new UrchinApi(http), io);
        useUrchinKey();
        flags = new RemoteFlags(api, io);
        users = new LookoutUsers(api, io);

        tab = new TabOverlay(config, lobby, stats, flags, party);
        alerts = new GameAlerts(config, lobby, stats, tab, flags, dir, party);
        flagger = new GameFlagger(config, lobby, flags, dir);
        noShopDelay = new NoShopDelay(config, lobby, flags);
        panels = new GamePanels(config, lobby, this::inGameNow);
        timers = new TimersHud(config, lobby);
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
        tab.useTabHeld(() -> ave.A().t.al.d());
        tab.watchLunar(isLunarClient());
        tab.animateByDefault(onFabric());
        alerts.useRbw(this::rbwOf);
        alerts.useHistory(history);
        alerts.useLookoutUsers(users::isUser);
        alerts.useCommunity(name -> community.getOrDefault(name.toLowerCase(Locale.ROOT), 0));
        // What the flagger prints counts toward the community reports other players see.
        flagger.onFlag((name, check) -> io.execute(() -> api.communityFlag(name, check, config.installId)));
        panels.useSave(this::saveConfig);
        panels.useShared(flags::heights, (map, limit) -> {
            if (config.heightShare) io.execute(() -> api.reportHeight(map, limit, config.heightVoter));
        });
        sessionHud.useModeLabel(this::modeName);
        sessionHud.useMonthly(monthly);
        sessionHud.useStarsGained(this::starsGained);

        applyLanguage();
        // Keeps the ids a first load generated.
        saveConfig();
    }

    // ---- the hooks ----

    /** Hook 0, the game tick. */
    void onTick() {
        ave mc = ave.A();
        tickAt = System.nanoTime();
        if (tick++ % REMOTE_EVERY == 0) flags.refresh();
        if (opening != null) {
            mc.a(opening);
            opening = null;
        }
        boolean menuKey = Keyboard.isKeyDown(config.effectiveMenuKey());
        if (menuKey && !menuKeyWas && mc.m == null) mc.a(new SettingsScreen(this));
        menuKeyWas = menuKey;
        if (!config.wizardDone && !wizardShown && mc.h != null && mc.m == null) {
            wizardShown = true;
            mc.a(new WizardScreen(this));
        }

        lobby.refresh();
        List<LobbyPlayer> players = lobby.players();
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

        if (locrawAt != 0 && tick >= locrawAt && mc.h != null) {
            locrawAt = 0;
            locrawAsked = true;
            mc.h.e("/locraw");
        }
        if (tick % PING_EVERY == 0) {
            bde server = mc.D();
            String address = mc.f == null || server == null ? null : server.b;
            io.execute(() -> SelfPing.measure(address));
        }
        if (!meAsked && mc.h != null) {
            meAsked = true;
            // Once a session: the team flag, the link, and how our reports went.
            askMe(me -> {
                if (me == null || me.notices == null) return;
                for (LookoutApi.Notice n : me.notices) {
                    Notifier.say(Notifier.Kind.REPORT, "§a" + I18n.t("notice.verified", n.player, n.cheats, n.server));
                }
            });
        }
        if (!updateSaid && mc.h != null && newerVersion() != null) {
            updateSaid = true;
            Notifier.say(Notifier.Kind.INFO, I18n.t("update.available_short", newerVersion()));
        }
        if (DevCapture.ENABLED) DevCapture.tick(this, tick);
    }

    /** Hook 1, a chat line arriving: feeds the parts; true hides the line. */
    boolean onChat(eu message) {
        String text = message.d();
        String plain = ChatText.strip(text).trim();
        Locraw where = Locraw.parse(text);
        if (where != null) {
            lobby.useLocraw(where);
            // Only the answer to our own /locraw is hidden; one the player asked for shows.
            boolean ours = locrawAsked;
            locrawAsked = false;
            return ours;
        }
        party.line(text);
        panels.upgrades.line(text);
        panels.serverLine(plain);
        panels.chat(plain);
        lobby.pregameTeamLine(plain);
        Matcher bed = BED_BROKEN.matcher(plain);
        if (bed.matches()) flagger.bedBroken(bed.group(1));
        ChatEvent event = ChatEvent.parse(text);
        if (event != null) {
            alerts.onEvent(event);
            alerts.killFeed(event);
            session.onEvent(event, selfName());
        }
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
        Notifier.draw(w, h);
    }

    /** Hook 4, a world loaded or left. */
    void onWorldChange() {
        if (alerts.inLiveGame()) {
            List<String> around = playersAround();
            String map = panels.mapName();
            String what = map != null ? map : playingModeName();
            if (!around.isEmpty()) {
                pastGames.add(0, new PastGame(String.format(Locale.ROOT, "%tR", new Date())
                        + (what == null ? "" : "  §7" + what), around));
            }
            if (pastGames.size() > PAST_GAMES) pastGames.remove(PAST_GAMES);
        }
        lobby.worldChanged();
        alerts.onWorldChange();
        flagger.onWorldChange();
        panels.onWorldChange();
        communityAsked.clear();
        Skins.saveDisk();
        ave mc = ave.A();
        bde server = mc.D();
        // locraw is Hypixel's: it tells the mode and map each new server holds.
        boolean hypixel = mc.f != null && server != null && server.b.toLowerCase(Locale.ROOT).contains("hypixel");
        locrawAt = hypixel ? tick + LOCRAW_AFTER : 0;
    }

    /** Hook 5, a window click about to be made: true when it was sent here. */
    boolean windowClick(int windowId, int slotId, int button, int mode) {
        return noShopDelay.windowClick(windowId, slotId, button, mode);
    }

    /** Hook 6, a chat line the player sends: true when it was a Lookout command, handled here. */
    boolean onCommand(String message) {
        String[] args = message.trim().split("\\s+");
        if (!args[0].equalsIgnoreCase("/lookout")) return false;
        if (args.length == 1) {
            show(new SettingsScreen(this));
            return true;
        }
        return false;
    }

    /** Hook 7, after an entity's name label. */
    void afterLabel(Object entity) {
        // The name hook runs the label hook inside it, so both fire for one name in a row.
        if (entity == labelled) return;
        labelled = entity;
        pk e = (pk) entity;
        biu rm = ave.A().af();
        float pt = partialTicks();
        levelHead.afterName(e, e.P + (e.s - e.P) * pt - rm.h, e.Q + (e.t - e.Q) * pt - rm.i,
                e.R + (e.u - e.R) * pt - rm.j);
    }

    /** Hook 8, the end of the world pass. */
    void renderWorld() {
        panels.renderWorld();
        levelHead.worldDone(partialTicks());
        labelled = null;
    }

    /**
     * How far the frame is between the last tick and the next. The game's timer keeps it private;
     * a tick lasts 50 ms, and this hub sees each tick start.
     */
    private float partialTicks() {
        return Math.min(1f, (System.nanoTime() - tickAt) / 50_000_000f);
    }

    // ---- settings and look ----

    LookoutConfig config() {
        return config;
    }

    void saveConfig() {
        save(config::save, CONFIG);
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
        if (!keys.set(provider, key)) return false;
        save(keys::save, KEYS);
        useUrchinKey();
        tab.invalidate();
        return true;
    }

    private void useUrchinKey() {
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
        return I18n.t("mode." + mode.name()) + (size == null ? "" : " " + size);
    }

    /** The Bed Wars team size locraw told, such as "Solo"; null when it told none. */
    String modeName() {
        for (String[] m : MODES) {
            if (lobby.modeKey().startsWith(m[0])) return m[1];
        }
        return null;
    }

    String selfName() {
        return lobby.selfName();
    }

    private UUID selfUuid() {
        ave mc = ave.A();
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
        stats.lookupName(name, (n, uuid, r, exists) -> ave.A().a((Runnable) () -> answer.found(n, uuid, r, exists)));
    }

    /** The ranked stats known for the name, asking for them when due. */
    RbwStats rbwOf(String name) {
        if (flags.allowed("rbw")) rbw.request(Collections.singletonList(name));
        return rbw.get(name);
    }

    RbwRepository.State rbwStateOf(String name) {
        return rbw.state(name);
    }

    /** Our recent ranked games, newest first as the API gives them. */
    List<RbwStats.Game> myRankedGames() {
        RbwStats me = rbwOf(selfName());
        return me == null || me.recentGames == null ? Collections.<RbwStats.Game>emptyList() : me.recentGames;
    }

    /** Our recent ranked games the player was in. */
    List<RbwStats.Game> rankedGamesWith(String name) {
        List<RbwStats.Game> out = new ArrayList<>();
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
        String name = player != null ? player.name : s.name;
        UrchinTag.Level urchinLevel = player == null ? null : UrchinTag.strongest(tab.urchinTags(player));
        boolean cheater = urchinLevel == UrchinTag.Level.CONFIRMED || verifiedCheat(name) != null;
        boolean reported = personalTagOf(name, player) != null || urchinLevel == UrchinTag.Level.CHEATER_REPORT
                || urchinLevel == UrchinTag.Level.SNIPER;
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
        if (config.pins.size() >= PinnedCardHud.MAX) config.pins.remove(0);
        config.pins.add(name);
        saveConfig();
    }

    void unpin(String name) {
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
        session = new SessionTracker();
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
        return selfStats == null ? 0 : Math.max(0, selfStats.star - startStar);
    }

    /** Withdraws the ping we shared. */
    void stopSharingPing() {
        UUID self = selfUuid();
        io.execute(() -> api.forgetPing(self, config.pingKey));
    }

    /** Redraws the chat tags in the new format; no line carries one until the chat tags are written. */
    void refreshChatTags() {
    }

    // ---- reports and the account ----

    /** The screen itself once the account is known linked, else the link screen leading to it. */
    axu reportGate(axu next) {
        return config.linkedOnce ? next : new LinkFirstScreen(this, next);
    }

    /** Whether our account is linked; null when the API could not say. Answered on the game thread. */
    void checkLinked(Consumer<Boolean> answer) {
        askMe(me -> answer.accept(me == null ? null : me.linked));
    }

    /** Asks /v1/me about us and takes in the team flag and the link; null without a player or an answer. */
    private void askMe(Consumer<LookoutApi.Me> answer) {
        UUID self = selfUuid();
        if (self == null) {
            answer.accept(null);
            return;
        }
        String name = selfName();
        async(() -> api.me(self.toString(), name), me -> {
            if (me != null) {
                GameFlagger.team(me.team);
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
        boolean ranked = playingMode() == GameMode.RANKED || gameId != null;
        async(() -> api.report(self, me, name, cheats, proof, gameId, link, note, ranked, evidence), answer);
    }

    /** Tells the player how the report went. */
    void reportAnswer(String name, String status) {
        Notifier.say(Notifier.Kind.REPORT, ("ok".equals(status) ? "§a" : "§c") + I18n.t("report.answer." + status, name));
    }

    /** The server's own report command for the player, null where we know none. */
    String serverReportCommand(String name) {
        bde server = ave.A().D();
        return server != null && server.b.toLowerCase(Locale.ROOT).contains("hypixel") ? "/wdr " + name : null;
    }

    void openServerReport(String command) {
        ave mc = ave.A();
        if (mc.h != null) mc.h.e(command);
    }

    /** A replay shared in chat to offer as proof; no share is known yet. */
    String lastReplayShare() {
        return null;
    }

    /** Asks the ranked server to play the game's replay. */
    void watchReplay(String gameId) {
        ave mc = ave.A();
        if (mc.h != null) mc.h.e("/replay " + gameId);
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

    // ---- helpers ----

    /** Feeds our own fresh stats to the session, the monthly totals and, in ranked, the history. */
    private void followSelf() {
        for (LobbyPlayer p : lobby.players()) {
            if (!p.self) continue;
            PlayerResult r = stats.result(p.uuid);
            if (r != null && r.isOk() && r.stats != selfStats) {
                selfStats = r.stats;
                session.onStats(selfStats);
                if (startStar < 0) startStar = selfStats.star;
                if (monthly.update(selfStats, YearMonth.now().toString())) save(monthly::save, MONTHLY);
            }
        }
        if (lobby.mode() != GameMode.RANKED) return;
        RbwStats me = rbwOf(selfName());
        if (me == null || me == selfRbw) return;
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
        games.sort(Comparator.comparingLong(g -> g.at));
        boolean changed = false;
        for (RbwStats.Game g : games) {
            boolean seen = false;
            for (String p : g.players()) {
                RankedHistory.Entry e = history.get(p);
                seen |= e != null && e.last >= g.at;
            }
            if (seen) continue;
            history.record(g.teammates == null ? Collections.<String>emptyList() : g.teammates,
                    g.opponents == null ? Collections.<String>emptyList() : g.opponents, g.won, null, g.at, selfName());
            changed = true;
        }
        if (changed) save(history::save, HISTORY);
    }

    /** Asks the community reports on the names not asked in this world. */
    private void askCommunity(List<LobbyPlayer> players) {
        List<String> fresh = new ArrayList<>();
        for (LobbyPlayer p : players) {
            if (communityAsked.add(p.name.toLowerCase(Locale.ROOT))) fresh.add(p.name);
        }
        if (fresh.isEmpty()) return;
        io.execute(() -> api.communityFlags(fresh).forEach((n, c) -> community.put(n.toLowerCase(Locale.ROOT), c[0])));
    }

    /** Opens the screen on the next tick. */
    private void show(axu screen) {
        opening = screen;
    }

    /** Runs the slow work off the game thread and hands its result to the game thread. */
    private <T> void async(Supplier<T> work, Consumer<T> answer) {
        io.execute(() -> {
            T result = work.get();
            ave.A().a((Runnable) () -> answer.accept(result));
        });
    }

    private interface Store {
        void save(File file) throws IOException;
    }

    private void save(Store store, String name) {
        try {
            store.save(file(name));
        } catch (IOException e) {
            System.err.println("[Lookout] could not save " + name + ": " + e);
        }
    }

    private File file(String name) {
        return new File(dir, name);
    }
}
