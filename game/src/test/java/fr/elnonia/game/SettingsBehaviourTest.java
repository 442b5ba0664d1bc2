/*
 * Checks that each in-play setting acts on the event that should trigger it, one test per group of
 * settings. The tests drive Harness games and use a shared LookoutApi client to act as the other
 * side: teammates, party members and readers of the feeds. While each test runs, standard output
 * is captured into served, and the services' log lines there let a test wait until a request was
 * answered. game builds the common setup; press, plain, hud and locraw are small helpers for keys
 * and text.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.UrlTransport;
import fr.elnonia.core.config.CustomPreset;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.net.SharedPings;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.shaded.gson.Gson;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import unnamed.axu;
import unnamed.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings that act in play, each through the event that triggers it, on the stand-in game and services. */
class SettingsBehaviourTest {
    private static final String START = "§eProtect your bed and destroy the enemy beds.";
    /**
     * Static and shared by every test; tests use it to post or read what other players would.
     */
    private static final LookoutApi API = new LookoutApi(LookoutConfig.DEFAULT_API, "test", new UrlTransport());

    /** What the services answered during the test, a line each: "POST api.overlay.example/v1/week 200". */
    private final ByteArrayOutputStream served = new ByteArrayOutputStream();
    /**
     * The real standard output, saved before the capture and put back after each test.
     */
    private PrintStream out;

    @BeforeEach
    void listen() {
        out = System.out;
        // Autoflush is on, so each line reaches served as soon as it is printed, which the polls
        // on served rely on.
        System.setOut(new PrintStream(served, true));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
    }

    /** A Bed Wars game on Hypixel with these settings: Steve and Alex green, Marrowind red. */
    private static Harness game(String settings, String... files) throws Exception {
        // settings is spliced into the object after wizardDone, so it must be one or more complete
        // members, e.g. "\"autoGg\": true".
        Harness h = new Harness("{\"wizardDone\": true, " + settings + "}", files).join("mc.hypixel.net");
        h.sidebar("§e§lBED WARS", "Map: §aLighthouse", "Players: §a3/8");
        h.tab("Steve", Harness.STEVE, "§a§lG §a");
        h.tab("Alex", Harness.ALEX, "§a§lG §a");
        h.tab("Marrowind", Harness.MARROWIND, "§c§lR §c");
        // One tick so that Lookout reads the sidebar and tab list before the test's first event.
        h.tick();
        return h;
    }

    private static String plain(Harness h) {
        return String.join("\n", h.printed()).replaceAll("§.", "");
    }

    private static void press(Harness h, int key) throws Exception {
        // Down, then up, each followed by a tick, so the press is read once.
        h.key(key, true);
        h.key(key, false);
    }

    @Test
    void gameEndSaysGgWarnsOfTiltHintsAndCardsTheGame() throws Exception {
        // Empties what axu.o() returns, so the startsWith polls below see only a link made during
        // this test.
        axu.e("");
        // Loss, loss, then win: ggLoss and ggWin choose what is sent, and tiltAfter 2 warns on the
        // second loss.
        Harness h = game("\"autoGg\": true, \"ggWin\": \"gg wp\", \"ggLoss\": \"gg\", \"tiltAfter\": 2, \"weeklyRecap\": true");
        h.chat(START);
        h.chat("Marrowind was knocked into the void by Steve. FINAL KILL!");
        // The winning team's line lists only the red player, so this game is a loss: "gg" is sent
        // and the card says won false.
        h.chat("                    Red - [MVP+] Marrowind");
        assertTrue(h.sent().contains("chat gg"), h.sent().toString());
        assertTrue(plain(h).contains("/lookout reportwho"), "the command hint");
        // The game card's link, copied as it is made; the card holds the game.
        h.until("the card's link", () -> axu.o().startsWith("https://api.overlay.example/v1/game-card/"));
        // The card is fetched from the link just read, with a plain GET.
        String card = new UrlTransport().send("GET", axu.o(), Collections.emptyMap(), null).body;
        assertTrue(card.contains("\"won\":false") && card.contains("\"finalKills\":1"), card);
        h.until("the game sent to the weekly feed", () -> served.toString().contains("/v1/week 200"));
        // One loss so far, so no streak line yet.
        assertFalse(plain(h).contains("in a row"));
        h.world();
        h.chat(START);
        h.chat("Red - Marrowind");
        // The second loss in a row reaches tiltAfter 2.
        assertTrue(plain(h).contains("2 losses in a row"), plain(h));
        h.world();
        h.chat(START);
        // Our team's line wins this time, so the win text goes out.
        h.chat("Green - [MVP+] Steve, [MVP++] Alex");
        assertTrue(h.sent().contains("chat gg wp"), h.sent().toString());
    }

    @Test
    void aPresetMarkedForRankedAppliesOnJoiningRankedAndIsSaved() throws Exception {
        // The preset is captured from the default config and only then changed, so only applying
        // it can turn the saved layout into CARDS.
        LookoutConfig c = new LookoutConfig();
        c.wizardDone = true;
        c.customPresets.add(CustomPreset.capture("Sweaty", c));
        c.customPresets.get(0).tabLayout = "CARDS";
        c.presetRanked = "Sweaty";
        Harness h = new Harness(new Gson().toJson(c)).join("mc.hypixel.net");
        h.sidebar("§e§lBED WARS");
        h.tick();
        // Read back from the file: off ranked, the saved layout stays at the default.
        assertEquals("TABLE", LookoutConfig.load(h.dir.resolve("lookout-config.json").toFile()).tabLayout, "only in ranked");
        // Joining ranked, then one tick, must both apply the preset and save it.
        h.join("rankedbw.net").tick();
        assertEquals("CARDS", LookoutConfig.load(h.dir.resolve("lookout-config.json").toFile()).tabLayout);
    }

    @Test
    void gameStartWishesLuckAndInRankedShowsTheMapRecord() throws Exception {
        Harness h = game("\"autoGl\": true, \"glText\": \"gl all\"");
        h.chat(START);
        assertTrue(h.sent().contains("chat gl all"), h.sent().toString());
        // 3 wins and 1 loss on the map: 3 of 4 games gives the 75% expected below.
        Harness ranked = new Harness(Harness.DONE, "lookout-ranked-record.json",
                "{\"maps\": {\"lighthouse\": {\"name\": \"Lighthouse\", \"wins\": 3, \"losses\": 1}}}").join("rankedbw.net");
        ranked.sidebar("RANKED", "Map: Lighthouse");
        ranked.tick();
        ranked.chat(START);
        assertTrue(plain(ranked).contains("Your record on Lighthouse: 3 wins, 1 losses (75%)"), plain(ranked));
    }

    @Test
    void leavingAGameStillOnOffersToRejoinAndTellsTheReplayTimes() throws Exception {
        Harness h = game("\"rejoinOffer\": true");
        h.chat(START);
        h.chat("Marrowind was killed by Steve.");
        h.chat("Steve was killed by Marrowind.");
        h.world();
        h.tick();
        // Both times are under ten seconds, hence the 0:0 digit pattern; (?s) lets .* cross line
        // breaks.
        assertTrue(plain(h).matches("(?s).*Replay times: ⚔ 0:0\\d · ☠ 0:0\\d.*"), plain(h));
        assertTrue(plain(h).contains("click to rejoin"), plain(h));
        // A game that ended is no game to rejoin.
        h.chat(START);
        h.chat("Green - Steve");
        h.world();
        h.tick();
        // Splitting with limit -1 keeps trailing empty parts, so part count minus one counts every
        // offer; exactly one means the ended game offered none.
        assertEquals(1, plain(h).split("click to rejoin", -1).length - 1);
    }

    @Test
    void boundKeysSendCalloutsBookmarkPinTheKillerAndResetTheSession() throws Exception {
        // R (19) sends the callout, X (45) resets the session; J and K are the defaults.
        Harness h = game("\"callouts\": [{\"key\": 19, \"text\": \"Rush mid!\"}], \"sessionResetKey\": 45");
        // No game is on before the start line, so the key sends nothing.
        press(h, 19);
        assertFalse(h.sent().contains("chat Rush mid!"), "no callout outside a game");
        h.chat(START);
        press(h, 19);
        assertTrue(h.sent().contains("chat Rush mid!"), h.sent().toString());
        // Team sync: our call reaches the team's state, a teammate's call our chat.
        assertTrue(API.teamCall("alex,steve", "Alex", "Defend!"));
        h.until("both calls shared", () -> plain(h).contains("Alex: Defend!")
                && API.team("alex,steve", 0).toString().contains("Rush mid!"));
        // J bookmarks by default; K pins the last killer, here Alex from the death line just
        // before it.
        press(h, Keyboard.KEY_J);
        assertTrue(plain(h).contains("Bookmarked at 0:"), plain(h));
        h.chat("Steve was killed by Alex.");
        press(h, Keyboard.KEY_K);
        assertTrue(plain(h).contains("Alex is pinned."), plain(h));
        // The pin is saved: pins lists Alex first, and the pattern allows the file's line breaks.
        assertTrue(Files.readString(h.dir.resolve("lookout-config.json")).matches("(?s).*\"pins\": \\[\\s*\"Alex\".*"));
        press(h, 45);
        assertTrue(plain(h).contains("A new session starts."), plain(h));
    }

    @Test
    void chatLinesOpenProfileCardsAndCarryRankedTags() throws Exception {
        Harness h = game("\"chatTag\": \"ELO\"");
        fa line = new fa("§b[MVP§c+§b] Alex§f: hi");
        assertFalse(h.chat(line), "no tag outside ranked");
        // Even without a tag, the component gets a click that runs the profile card command.
        assertEquals("/lookout sc Alex", line.b().clickEvent.value);
        Harness ranked = new Harness(Harness.DONE).join("rankedbw.net");
        ranked.tab("Alex", Harness.ALEX, "§c§lR §c");
        // Polled, because chat returns true only once the ELO is known and the line can be
        // replaced by its tagged copy.
        ranked.until("Alex's line behind his ELO", () -> ranked.chat("§7Alex: gg"));
        assertTrue(plain(ranked).contains("[1130] Alex: gg"), plain(ranked));
    }

    @Test
    void invitesAndMentionsShowStatsAndShortcutsQueue() throws Exception {
        Harness h = game("\"mentionStats\": true");
        h.chat("§b[MVP§0++§b] Alex §ehas invited you to join their party!");
        h.until("the inviter's stats", () -> plain(h).contains("[820✫] Alex FKDR 9.50 WLR 4.00"));
        // A typed line naming a player is not taken and still goes to the server; the stats are
        // shown alongside it.
        assertFalse(h.say("is Marrowind legit?"));
        h.until("the named player's stats", () -> plain(h).contains("[40✫] Marrowind FKDR 14.00"));
        // The shortcut is taken and turns into a /play command for the solo mode.
        assertTrue(h.say("/solo"));
        assertTrue(h.sent().contains("chat /play bedwars_eight_one"), h.sent().toString());
    }

    @Test
    void countMeTellsTheApiWhetherToShowUs() throws Exception {
        List<String> steve = Collections.singletonList(Harness.STEVE);
        // With countMe false the API must list none of our uuid; the default config, next, lists
        // it once.
        new Harness("{\"wizardDone\": true, \"countMe\": false}").join("mc.hypixel.net").until("hidden",
                () -> API.lookoutUsers(steve).isEmpty());
        new Harness(Harness.DONE).join("mc.hypixel.net").until("shown", () -> API.lookoutUsers(steve).size() == 1);
    }

    @Test
    void sharedPingsGoBothWays() throws Exception {
        UUID alex = UUID.fromString(Harness.ALEX);
        // Alex shares 77 first; the string argument is passed as given.
        assertTrue(API.sharePing(alex, 77, "0123456789abcdef0123456789abcdef"));
        // The services' own address, so our ping is measured.
        Harness h = new Harness("{\"wizardDone\": true, \"sharePing\": true}").join("127.0.0.1:443");
        h.tab("Alex", Harness.ALEX, "");
        // Both must hold in one poll: Alex's shared 77 shown instead of the 50 the tab entry
        // carries, and our own ping listed once by the API.
        h.until("both pings shared", () -> SharedPings.shown(alex, 50, System.currentTimeMillis()) == 77
                && API.pings(Collections.singletonList(UUID.fromString(Harness.STEVE))).size() == 1);
    }

    @Test
    void perModeSessionsKeepEachModesCount() throws Exception {
        Harness h = new Harness("{\"wizardDone\": true, \"sessionHud\": true}").join("mc.hypixel.net");
        h.tab("Steve", Harness.STEVE, "");
        h.chat(locraw("BEDWARS_EIGHT_ONE"));
        h.tick();
        h.chat("Alex was knocked into the void by Steve. FINAL KILL!");
        // Polled, because the HUD text follows the mode Lookout read from the locraw line.
        h.until("Solo's final kill", () -> hud(h).contains("Session (Solo)") && hud(h).contains("(1/0)"));
        h.world();
        // The tab entry is added again because the new world's scoreboard, where the team was,
        // starts empty.
        h.tab("Steve", Harness.STEVE, "");
        h.chat(locraw("BEDWARS_EIGHT_TWO"));
        h.until("Doubles' own count", () -> hud(h).contains("Session (Doubles)") && hud(h).contains("(0/0)"));
        h.world();
        h.tab("Steve", Harness.STEVE, "");
        h.chat(locraw("BEDWARS_EIGHT_ONE"));
        // Back in solo, the earlier kill still counts, so each mode keeps its own session instead
        // of a reset on every switch.
        h.until("Solo's count again", () -> hud(h).contains("Session (Solo)") && hud(h).contains("(1/0)"));
    }

    private static String hud(Harness h) {
        // Joined without a separator, unlike plain, because this text comes from drawn strings
        // rather than chat lines.
        return String.join("", h.frame()).replaceAll("§.", "");
    }

    private static String locraw(String mode) {
        return "{\"server\":\"mini1A\",\"gametype\":\"BEDWARS\",\"mode\":\"" + mode + "\",\"map\":\"Lighthouse\"}";
    }

    @Test
    void gameHistoryKeepsPastGamesForTheNextStart() throws Exception {
        String settings = "\"gameHistory\": true, \"linkedOnce\": true";
        Harness h = game(settings);
        h.chat(START);
        // Leaving the world after the start is what writes the game to the history file.
        h.world();
        String games = Files.readString(h.dir.resolve("lookout-games.json"));
        assertTrue(games.contains("Lighthouse") && games.contains("Alex"), games);
        // A new harness gets the saved history as its file, as the next session would.
        Harness next = new Harness("{\"wizardDone\": true, " + settings + "}", "lookout-games.json", games)
                .join("mc.hypixel.net");
        next.say("/lookout reportwho");
        next.tick();
        assertInstanceOf(ReportWhoScreen.class, next.mc.m);
        assertTrue(String.join("", next.frame()).contains("Lighthouse"));
    }

    @Test
    void tabKeyTogglesTheTable() throws Exception {
        Harness h = game("\"tabToggle\": true");
        press(h, Keyboard.KEY_TAB);
        h.until("the table shown with Tab up", () -> String.join("", h.frame()).contains("Marrowind"));
        press(h, Keyboard.KEY_TAB);
        h.until("the table closed", () -> !String.join("", h.frame()).contains("Marrowind"));
    }

    @Test
    void ownStatsShareANewPrestigeAndSumUpLastWeek() throws Exception {
        // The week file holds the current totals: 3 wins + 2 losses = 5 games, and 12 finals / 4
        // final deaths = FKDR 3.00, as the recap below expects; lastStar 299 sits below the
        // fetched stats.
        Harness h = game("\"shareMilestones\": true, \"lastStar\": 299, \"weeklyRecap\": true", "lookout-week.json",
                "{\"month\": \"2020-01-06\", \"nowFinals\": 12, \"nowFinalDeaths\": 4, \"nowWins\": 3, \"nowLosses\": 2}");
        h.until("last week in chat", () -> plain(h).contains("Your week: 5 games, 3 won, 12 final kills, FKDR 3.00"));
        h.until("the prestige shared", () -> served.toString().contains("/v1/milestone 200"));
        // lastStar is saved at the level the fetched stats gave.
        assertTrue(Files.readString(h.dir.resolve("lookout-config.json")).contains("\"lastStar\": 312"));
    }

    @Test
    void newRankedStatsTellTheLeaderboardPlaceAndTheGoalAndRecordTheMaps() throws Exception {
        Harness h = new Harness("{\"wizardDone\": true, \"eloGoal\": 500}").join("rankedbw.net");
        // The stats before ours: they come again only after ten minutes, so older ones are planted.
        h.say("/lookout");
        h.tick();
        Field game = SettingsScreen.class.getDeclaredField("game"), self = LookoutGame.class.getDeclaredField("selfRbw");
        game.setAccessible(true);
        self.setAccessible(true);
        RbwStats before = new RbwStats();
        before.elo = 460;
        before.position = 500;
        // Planted stats: ELO 460 at place 500. "20 ELO to go to your goal of 500" then means the
        // fetched ELO is 480.
        self.set(game.get(h.mc.m), before);
        h.until("the news", () -> plain(h).contains("You climbed to #412 on the leaderboard!"));
        assertTrue(plain(h).contains("20 ELO to go to your goal of 500."), plain(h));
        String record = Files.readString(h.dir.resolve("lookout-ranked-record.json"));
        assertTrue(record.contains("\"Lighthouse\",\"wins\":0,\"losses\":1"), record);
    }

    @Test
    void aRankedGamesCardGetsItsReplayOnceOurRankedStatsListTheGame() throws Exception {
        // Empties what axu.o() returns, so only a link made in this test ends the loop below.
        axu.e("");
        Harness h = new Harness(Harness.DONE).join("rankedbw.net");
        h.tick();
        h.chat(START);
        h.chat("Red - Alex");
        // The card's answer is taken without the hook's tick, so our ranked stats are read after it.
        for (int i = 0; i < 1000 && !axu.o().startsWith("https://"); i++, Thread.sleep(10)) h.mc.s();
        h.until("the replay attached", () -> served.toString().contains("/replay 200"));
        String card = new UrlTransport().send("GET", axu.o(), Collections.emptyMap(), null).body;
        // The card must hold the replay code and the ranked result together, in this exact JSON
        // order.
        assertTrue(card.contains("\"replay\":\"A1B2C3\",\"result\":\"loss\",\"ranked\":{\"eloDiff\":-18,\"mvp\":false}"), card);
    }
}
