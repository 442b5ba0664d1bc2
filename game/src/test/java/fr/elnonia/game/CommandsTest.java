/*
 * Runs each /lookout subcommand through a Harness that joins a server, types the command and
 * ticks, then checks the chat it printed, the screen it opened or the file it wrote. Chat and
 * drawn text are compared with their § codes stripped. Replies that arrive later are waited for
 * with h.until and a labelled condition. GameFlagger.team is switched on only inside a finally
 * block that switches it back off.
 */
package fr.elnonia.game;

import org.junit.jupiter.api.Test;

import fr.elnonia.core.config.LookoutConfig;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.YearMonth;

import org.lwjgl.input.Keyboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /lookout commands, each typed through hook 6 on the stand-in game and services. */
class CommandsTest {

    /** A game on Hypixel with the command typed and one tick run, so its screen is open. */
    private static Harness typed(String command, String... files) throws Exception {
        // The extra arguments name files and their contents for the harness to start with, as the
        // tag, monthly and config tests do.
        Harness h = new Harness(Harness.DONE, files).join("mc.hypixel.net");
        assertTrue(h.say(command));
        // One tick lets the command open its screen before the caller looks.
        h.tick();
        return h;
    }

    private static String chat(Harness h) {
        // Joins all printed lines and removes every § plus the character after it, so tests match
        // plain text.
        return String.join("\n", h.printed()).replaceAll("§.", "");
    }

    /** The strings the frame drew, joined by " | ". */
    private static String drawn(Harness h) {
        return String.join(" | ", h.frame()).replaceAll("§.", "");
    }

    @Test
    void scOpensTheCardAndWithoutANameSaysTheUsage() throws Exception {
        Harness h = typed("/lookout sc Alex");
        assertInstanceOf(ProfileCardScreen.class, h.mc.m);
        // The card fills in later, so the test waits for Alex to be drawn.
        h.until("Alex's card", () -> drawn(h).contains("Alex"));
        h.mc.a((unnamed.axu) null);
        // Without a name the command prints the usage and h.mc.m stays null.
        assertTrue(h.say("/lookout sc"));
        h.tick();
        assertNull(h.mc.m);
        assertTrue(chat(h).contains("Usage: /lookout sc <player>"), chat(h));
    }

    @Test
    void lbOpensTheLeaderboards() throws Exception {
        assertInstanceOf(LeaderboardScreen.class, typed("/lookout lb").mc.m);
    }

    @Test
    void cheatsGuidesTheReleasedChecksOnly() throws Exception {
        String chat = chat(typed("/lookout cheats"));
        // Only a released check such as Scaffold gets a guide with a how-to-spot line.
        assertTrue(chat.contains("Scaffold: places blocks under itself") && chat.contains("How to spot it: their pillar"), chat);
        // A guide line reads "Check: ..."; the start notice may name KillAura in passing.
        assertFalse(chat.contains("KillAura:"), "an experimental check has no guide");
    }

    @Test
    void rushPrintsTheOrderOnceThereAreTeams() throws Exception {
        Harness h = typed("/lookout rush");
        // No teams are known yet, so there is no order to print.
        assertTrue(chat(h).contains("No rush order yet"), chat(h));
        // The sidebar, three team prefixes and the game-info JSON in chat supply the teams the
        // order needs.
        h.sidebar("§e§lBED WARS", "Map: §aLighthouse");
        h.tab("Steve", Harness.STEVE, "§a§lG §a");
        h.tab("Alex", Harness.ALEX, "§c§lR §c");
        h.tab("Marrowind", Harness.MARROWIND, "§9§lB §9");
        h.chat("{\"server\":\"m1\",\"gametype\":\"BEDWARS\",\"mode\":\"BEDWARS_EIGHT_ONE\",\"map\":\"Lighthouse\"}");
        h.tick();
        h.say("/lookout rush");
        assertTrue(chat(h).contains("Rush order: "), chat(h));
    }

    @Test
    void bookmarksListsTheMomentsTheKeyMarked() throws Exception {
        Harness h = typed("/lookout bookmarks");
        assertTrue(chat(h).contains("No bookmarks yet"), chat(h));
        // The start message begins a game before J is pressed.
        h.chat("§eProtect your bed and destroy the enemy beds.");
        h.key(org.lwjgl.input.Keyboard.KEY_J, true);
        // Clearing the printed lines leaves only the bookmarks reply: one line with an mm:ss time.
        h.printed().clear();
        h.say("/lookout bookmarks");
        assertEquals(1, h.printed().size(), chat(h));
        assertTrue(chat(h).matches("(?s).*\\d\\d:\\d\\d .*"), chat(h));
    }

    @Test
    void shareMakesACardOfTheMonthOnlyOnceThereAreGames() throws Exception {
        Harness h = typed("/lookout share");
        assertTrue(chat(h).contains("Nothing to share yet"), chat(h));
        // YearMonth.now() dates the monthly file this month, so it counts as current. The jump
        // from 10 to 13 wins means there are games to share.
        Harness m = typed("/lookout share month", "lookout-monthly.json", "{\"month\": \"" + YearMonth.now()
                + "\", \"wins\": 10, \"losses\": 5, \"nowWins\": 13, \"nowLosses\": 6}");
        m.until("the card", () -> chat(m).contains("Your card is ready"));
        // The value from unnamed.axu.o() must be a card link ending in a ten-character id.
        assertTrue(unnamed.axu.o().matches("https://api\\.overlay\\.example/v1/game-card/\\w{10}"), unnamed.axu.o());
    }

    @Test
    void reportwhoAndReportPassTheLinkGate() throws Exception {
        Harness who = typed("/lookout reportwho");
        // No link is known yet, so the gate screen shows first, and ReportWhoScreen replaces it
        // once the link resolves.
        assertInstanceOf(LinkFirstScreen.class, who.mc.m, "the link is not known yet");
        who.until("Steve is linked: the screen", () -> who.mc.m instanceof ReportWhoScreen);
        Harness report = new Harness(Harness.DONE).join("mc.hypixel.net");
        // The replay id in this chat line is what the report form offers.
        report.chat("§eWatch the game again: §b/replay 6f1c2d3e-51aa-4c4e-9a5e-1f2b3c4d5e6f");
        report.say("/lookout report Alex flag:scaffold");
        report.until("the report form", () -> report.mc.m instanceof ReportScreen);
        // The replay shared in chat is the proof offered.
        assertTrue(drawn(report).contains("Report Alex") && drawn(report).contains("✔ 6f1c2d3e-51aa"), drawn(report));
    }

    @Test
    void tagSavesThePersonalTagAndRefusesAnOtherKind() throws Exception {
        Harness h = typed("/lookout tag Alex cheater");
        // cheater is not a kind this command takes, so it prints the usage and writes no tags
        // file.
        assertTrue(chat(h).contains("Usage: /lookout tag <player> sniper|friend [note]"), chat(h));
        assertFalse(Files.exists(h.dir.resolve("lookout-tags.json")));
        h.say("/lookout tag Alex sniper camps mid");
        assertTrue(chat(h).contains("Alex is tagged as Sniper."), chat(h));
        // The note is the rest of the line after the kind.
        assertTrue(Files.readString(h.dir.resolve("lookout-tags.json")).contains("\"note\":\"camps mid\""));
    }

    /**
     * Two name-keyed entries: a friend Alex with a note, and a CHEATER Herobrine that is never
     * listed.
     */
    private static final String TAGS = "{\"name:alex\": {\"kind\": \"FRIEND\", \"name\": \"Alex\", \"note\": \"duo\"},"
            + " \"name:herobrine\": {\"kind\": \"CHEATER\", \"name\": \"Herobrine\", \"note\": \"\"}}";

    @Test
    void untagRemovesOnlyATagThatIsThere() throws Exception {
        Harness h = typed("/lookout untag alex", "lookout-tags.json", TAGS);
        // The lower-case name still matches the name key of Alex's entry.
        assertTrue(chat(h).contains("Your tag on alex is removed."), chat(h));
        assertFalse(Files.readString(h.dir.resolve("lookout-tags.json")).contains("Alex"));
        h.say("/lookout untag alex");
        // A second untag finds nothing to remove.
        assertTrue(chat(h).contains("You have no tag on alex."), chat(h));
    }

    @Test
    void tagsListsYourTagsButNoCheaterOne() throws Exception {
        assertTrue(chat(typed("/lookout tags")).contains("You have no tags yet."));
        String chat = chat(typed("/lookout tags", "lookout-tags.json", TAGS));
        assertTrue(chat.contains("Alex Friend - duo"), chat);
        // The CHEATER entry stays out of the list.
        assertFalse(chat.contains("Herobrine"), chat);
    }

    @Test
    void layoutOpensTheLayoutEditorWhereATouchingPanelFollowsADrag() throws Exception {
        Harness h = typed("/lookout layout");
        EditLayoutScreen s = assertInstanceOf(EditLayoutScreen.class, h.mc.m);
        // The editor's private game field is read by reflection to reach the config it edits.
        Field f = EditLayoutScreen.class.getDeclaredField("game");
        f.setAccessible(true);
        LookoutGame game = (LookoutGame) f.get(s);
        LookoutConfig c = game.config();
        // The upgrades panel right under the team panel, so the two move as one.
        c.teamX = c.upgradesX = 100;
        c.teamY = 60;
        // The + 1 starts the upgrades panel one pixel past the team panel's extent, as element 3
        // of drawTeamDemo's result reports it.
        c.upgradesY = 60 + game.panels().drawTeamDemo(s.l, s.m)[3] + 1;
        h.frame();
        s.a(102, 62, 0);
        // Left Shift (42) held: no snapping. Two moves come before the next draw.
        Keyboard.down[42] = true;
        s.a(112, 62, 0, 0);
        s.a(122, 62, 0, 0);
        // Two 10-pixel steps, from 102 to 122, move both touching panels from 100 to 120.
        assertEquals(120, c.teamX);
        assertEquals(120, c.upgradesX);
    }

    @Test
    void linkOpensTheLinkStep() throws Exception {
        Harness h = typed("/lookout link");
        assertInstanceOf(WizardScreen.class, h.mc.m);
        assertTrue(drawn(h).contains("Link your account"));
    }

    @Test
    void tourStartsTheGuidedTour() throws Exception {
        Harness h = typed("/lookout tour");
        // The tour opens at step 1 of 12.
        assertTrue(drawn(h).contains("1 / 12 | Welcome to Lookout"));
    }

    @Test
    void newShowsWhatsNew() throws Exception {
        assertTrue(drawn(typed("/lookout new")).contains("• Callouts: send a message to your team"));
    }

    @Test
    void updateLeadsToTheDownloadOfANewerVersion() throws Exception {
        Harness h = new Harness(Harness.DONE).join("mc.hypixel.net");
        // The newer-version notice arrives by itself after joining, before any command is typed.
        h.until("the newer version", () -> chat(h).contains("Lookout 1.0.2 is out."));
        h.say("/lookout update");
        assertTrue(chat(h).contains("https://website.example"), chat(h));
    }

    @Test
    void discordLinksTheInvite() throws Exception {
        assertTrue(chat(typed("/lookout discord")).contains("https://discord.gg/example-invite"));
    }

    @Test
    void debugTellsTheSetupAndWithANoteSendsABugReport() throws Exception {
        Harness h = typed("/lookout debug");
        // With no note, the command prints the version, the platform and the backend.
        assertTrue(chat(h).contains("Lookout 1.0.1 on official/vanilla, backend https://api.overlay.example"), chat(h));
        h.say("/lookout debug the tab froze");
        // Text after debug is sent as a bug report, and the confirmation comes later in chat.
        h.until("the report sent", () -> chat(h).contains("Sent to the Lookout team"));
    }

    @Test
    void finderIsForTheTeamOnlyAndFlaggerOpensAsTheMenuShowsIt() throws Exception {
        Harness h = typed("/lookout finder");
        // While GameFlagger.team is off, finder opens nothing and explains why.
        assertNull(h.mc.m);
        assertTrue(chat(h).contains("The flagger is only open to the team for now."), chat(h));
        h.say("/lookout flagger");
        h.tick();
        // flagger stays open to everyone and shows its menu page.
        assertTrue(drawn(h).contains("Reporting | Cheater finder"), "the flagger page");
        // Set back in finally, so a failure here cannot leave it on for other tests.
        GameFlagger.team(true);
        try {
            h.say("/lookout finder");
            h.tick();
            assertInstanceOf(CheaterFinderScreen.class, h.mc.m);
        } finally {
            GameFlagger.team(false);
        }
    }

    @Test
    void roleSetsOursOrATeammatesInAGameAndTheBuyPlanShowsThem() throws Exception {
        Harness h = new Harness(Harness.DONE).join("rankedbw.net");
        // Steve and Notch share team G, and Alex is on R.
        h.tab("Steve", Harness.STEVE, "§a§lG §a");
        h.tab("Notch", "d7c5ff90-020e-4144-b6e9-55fcd67b5423", "§a§lG §a");
        h.tab("Alex", Harness.ALEX, "§c§lR §c");
        h.tick();
        h.say("/lookout role 7");
        h.say("/lookout role 1");
        // 7 is outside 1–4, and role 1 before the game starts is refused. Each gets its own reply.
        assertTrue(chat(h).contains("Usage: /lookout role <1-4> [player]") && chat(h).contains("once it has started"), chat(h));
        // The start message begins the game, so roles are taken from now on.
        h.chat("§eProtect your bed and destroy the enemy beds.");
        h.say("/lookout role 1");
        // The teammate is named in lower case and still matched to Notch.
        h.say("/lookout role 3 notch");
        assertTrue(chat(h).contains("Steve plays role 1.") && chat(h).contains("Notch plays role 3."), chat(h));
        // The buy plan prints at the start and lists each role's items with its player.
        h.until("the buy plan at the start", () -> chat(h).contains("Role 3: End Stone, Glass, Shears · Notch"));
        assertTrue(chat(h).contains("Role 1: Wool, Stone Sword, Chainmail Armor · Steve"), chat(h));
    }

    @Test
    void profileSharesAPresetAndImportsItBack() throws Exception {
        Harness h = typed("/lookout profile share 2", "lookout-config.json",
                "{\"wizardDone\": true, \"customPresets\": [{\"name\": \"Mine\", \"tabLayout\": \"CARDS\"}]}");
        // Only one custom preset exists, so share 2 prints the usage.
        assertTrue(chat(h).contains("Usage: /lookout profile share <n> | profile import <code>"), chat(h));
        h.say("/lookout profile share 1");
        h.until("the code", () -> chat(h).contains("Preset code"));
        // The code read from unnamed.axu.o() is imported in lower case, and the import still
        // works.
        String code = unnamed.axu.o();
        h.say("/lookout profile import " + code.toLowerCase());
        h.until("the import", () -> chat(h).contains("Preset Preset 1 imported."));
        // The saved config now holds an entry named Preset 1 with the CARDS layout.
        assertTrue(Files.readString(h.dir.resolve("lookout-config.json")).matches("(?s).*\"Preset 1\",\\s*\"tabLayout\": \"CARDS\".*"));
        h.say("/lookout profile import ZZZZZZ");
        // A code that matches nothing reports a failed import.
        h.until("the failed import", () -> chat(h).contains("No preset could be had with that code"));
    }

    @Test
    void anUnknownCommandOpensTheCommandsPage() throws Exception {
        // help is not a subcommand, so it opens the commands page.
        assertTrue(drawn(typed("/lookout help")).contains("Click a command to run it."));
    }
}
