/*
 * Runs end-to-end checks of Lookout's main jobs. Each test builds a Harness, feeds it server
 * events (chat lines, tab entries, a sidebar, keys, window clicks) and reads what came out:
 * strings drawn, chat printed, packets sent, sounds played and files in the config folder.
 * Anything that waits on the services is polled with until, so no test assumes how many ticks an
 * answer takes. lobby builds the shared game state several tests start from.
 */
package fr.elnonia.game;

import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.UrlTransport;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.shaded.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.lwjgl.input.Keyboard;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.stream.Stream;

import unnamed.bex;
import unnamed.zw;
import unnamed.zx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The hub's jobs, each through the hooks of AgentEntry.start on the stand-in game and services. */
class LookoutGameTest {
    /**
     * A locraw answer with a solo mode: the HUD test reads "Session (Solo)" from it, and the
     * world-change test feeds it as the answer Lookout waits for.
     */
    private static final String LOCRAW = "{\"server\":\"mini12A\",\"gametype\":\"BEDWARS\",\"mode\":\"BEDWARS_EIGHT_ONE\",\"map\":\"Lighthouse\"}";

    /** A Bed Wars lobby on Hypixel: the sidebar, Steve (green), Alex (red) and Marrowind (blue). */
    private static Harness lobby(String config, String... files) throws Exception {
        // join runs first so that the sidebar and team entries land in the world it creates, not
        // in one a later world() would replace.
        Harness h = new Harness(config, files).join("mc.hypixel.net");
        h.sidebar("§e§lBED WARS", "Map: §aLighthouse", "Players: §a3/8");
        h.tab("Steve", Harness.STEVE, "§a§lG §a");
        h.tab("Alex", Harness.ALEX, "§c§lR §c");
        h.tab("Marrowind", Harness.MARROWIND, "§9§lB §9");
        return h;
    }

    private static String text(Iterable<String> lines) {
        return String.join("\n", lines);
    }

    /** The text without its colour codes. */
    private static String plain(Iterable<String> lines) {
        // Drops each § together with the character after it, e.g. "§9[820✫] §cAlex" becomes
        // "[820✫] Alex".
        return text(lines).replaceAll("§.", "");
    }

    @Test
    void tabHeldDrawsTheStatsTableInPlaceOfTheVanillaOne() throws Exception {
        // This first game has a tab entry but no sidebar, so Lookout knows no game and must leave
        // the vanilla list in place.
        Harness h = new Harness(Harness.DONE).join("mc.hypixel.net");
        h.tab("Alex", Harness.ALEX, "");
        h.tick();
        assertFalse(h.tabReplaced(), "no game known: the vanilla tab list");
        // A second harness, with the keys file the tag lookup needs, for the extra player added
        // just below.
        h = lobby(Harness.DONE, "lookout-keys.json", "{\"keys\": {\"urchin\": \"urchin-demo-key-0001\"}}");
        h.tab("Ravenhollow", "f0c42812-a5a8-481c-9c27-3d4dba89ace5", "§e§lY §e");
        h.tick();
        assertTrue(h.tabReplaced());
        // Even with the list replaced, nothing is drawn while Tab is up.
        assertFalse(text(h.frame()).contains("Alex"), "not drawn while Tab is up");
        h.key(Keyboard.KEY_TAB, true);
        // An effectively final copy, because h is reassigned above and so cannot be captured by
        // the lambdas.
        Harness held = h;
        // Alex's star and FKDR (/v1/players), Marrowind's verified cheat (/v1/flags), Ravenhollow's
        // Urchin tag (with the key of lookout-keys.json), as players.json gives them.
        held.until("the stats and tags in the table", () -> {
            String table = text(held.frame());
            // All four markers must appear in the same frame; until keeps redrawing, since the
            // services' answers arrive over several ticks.
            return Stream.of("§9[820✫]", "§c9.50", "§4§lCHEATER", "§6Sniper").allMatch(table::contains);
        });
        h.key(Keyboard.KEY_TAB, false);
        // Closing is polled too, since the key-up is only read on a tick.
        held.until("the table closed", () -> !text(held.frame()).contains("Alex"));
    }

    @Test
    void gameStartSendsWhoThenPrintsTheAlertBlock() throws Exception {
        Harness h = lobby(Harness.DONE);
        // The start line is watched, not hidden; /who goes out on the tick after it.
        assertFalse(h.chat("§eProtect your bed and destroy the enemy beds."));
        h.tick();
        assertTrue(h.sent().contains("chat /who"), h.sent().toString());
        h.until("the alert block", () -> text(h.printed()).contains("§f§lGame start"));
        String chat = text(h.printed());
        assertTrue(chat.contains("§9[820✫] §cAlex §7FKDR §c9.50"), chat);
        assertTrue(chat.contains("§4CHEATER §fMarrowind §7Verified: KillAura"), chat);
        // The alert also plays a sound, checked by name.
        assertTrue(h.played().contains("note.pling"), h.played().toString());
    }

    @Test
    void cleanerHidesTheKindsTheConfigNames() throws Exception {
        // Only cleanLobbyJoins is on, so the join line is hidden while plain chat and a reward
        // line still pass.
        Harness h = new Harness("{\"wizardDone\": true, \"cleanLobbyJoins\": true}").join("mc.hypixel.net");
        assertTrue(h.chat("§b[MVP§c+§b] Alex§f joined the lobby!"));
        assertFalse(h.chat("§7Alex: hi"));
        assertFalse(h.chat("+25 Bed Wars Experience (Time Played)"), "rewards are not cleaned by this config");
    }

    @Test
    void shopClickGoesStraightToTheServer() throws Exception {
        // The tick after lobby lets Lookout see the game before the window opens.
        Harness h = lobby("{\"wizardDone\": true, \"noShopDelay\": true}");
        h.tick();
        h.open("Quick Buy", 54, "Wool");
        assertTrue(h.click(0, 0, 0));
        // The last packet must be this click, in exactly this form.
        assertEquals("click window=1 slot=0 button=0 mode=0 item=Wool action=1", h.sent().get(h.sent().size() - 1));
        h.open("Chest", 27, "Wool");
        // Same slot and item, but a window titled Chest: hook 5 declines and the harness clicks
        // the game's way.
        assertFalse(h.click(0, 0, 0), "not a shop: the game's own path");
    }

    @Test
    void hudDrawsTheSessionPanel() throws Exception {
        Harness h = new Harness("{\"wizardDone\": true, \"sessionHud\": true}").join("mc.hypixel.net");
        h.tab("Steve", Harness.STEVE, "");
        // The locraw line gives the mode; the tick lets Lookout take it in before the kill line
        // arrives.
        h.chat(LOCRAW);
        h.tick();
        h.chat("Alex was knocked into the void by Steve. FINAL KILL!");
        h.tick();
        String hud = plain(h.frame());
        // The mode from locraw's key, the final kill from the chat.
        assertTrue(hud.contains("Session (Solo)") && hud.contains("FKDR 1.00 (1/0)"), hud);
        // Our own stats, once fetched, go into the monthly totals, which are saved.
        h.until("the monthly totals saved", () -> Files.exists(h.dir.resolve("lookout-monthly.json")));
    }

    @Test
    void nameLabelShowsTheRankedLevel() throws Exception {
        // A ranked server with no tab list or sidebar, so the label can come only from the spawned
        // player's name and uuid.
        Harness h = new Harness(Harness.DONE).join("rankedbw.net");
        h.spawn("Alex", Harness.ALEX, 3, 0, 0);
        // frame() is a list of drawn strings, so this matches only a string drawn exactly as that
        // label.
        h.until("Alex's ranked label", () -> h.frame().contains("§e[Quartz 1130]"));
    }

    @Test
    void worldChangeOnHypixelAsksLocrawAndHidesOnlyItsAnswer() throws Exception {
        Harness h = new Harness(Harness.DONE).join("mc.hypixel.net");
        // /locraw goes out by itself after the join, so the test polls for it.
        h.until("/locraw sent", () -> h.sent().contains("chat /locraw"));
        assertFalse(h.tabReplaced());
        // The first such line after the question is hidden as its answer; the same line again,
        // with no question pending, is shown.
        assertTrue(h.chat(LOCRAW));
        h.tick();
        assertTrue(h.tabReplaced(), "the mode locraw told");
        assertFalse(h.chat(LOCRAW), "one the player asked for shows");
        // A harness on another server sends no /locraw in thirty ticks.
        Harness other = new Harness(Harness.DONE).join("play.example.net");
        for (int i = 0; i < 30; i++) other.tick();
        assertFalse(other.sent().contains("chat /locraw"), "locraw is Hypixel's");
    }

    @Test
    void lookoutAloneOrTheMenuKeyOpensTheSettings() throws Exception {
        Harness h = new Harness(Harness.DONE).join("mc.hypixel.net");
        // Exactly "/lookout" is taken, and the settings open on the next tick; "/lookouts" only
        // shares the prefix, so it goes to the server.
        assertTrue(h.say("/lookout"));
        h.tick();
        assertInstanceOf(SettingsScreen.class, h.mc.m);
        assertFalse(h.sent().contains("chat /lookout"));
        assertFalse(h.say("/lookouts"));
        assertTrue(h.sent().contains("chat /lookouts"));
        // Closes the settings so the key check starts with no screen open.
        h.mc.a((unnamed.axu) null);
        h.key(Keyboard.KEY_RCONTROL, true);
        assertInstanceOf(SettingsScreen.class, h.mc.m);
    }

    @Test
    void firstRunOpensTheWizardAndTheSavedConfigReloads() throws Exception {
        // A null config writes no file: a first run.
        Harness first = new Harness(null).join("mc.hypixel.net");
        first.until("the wizard", () -> first.mc.m instanceof WizardScreen);
        String saved = Files.readString(first.dir.resolve("lookout-config.json"));
        String id = JsonParser.parseString(saved).getAsJsonObject().get("installId").getAsString();
        // The install id written on the first run must be 32 lowercase hex digits.
        assertTrue(id.matches("[0-9a-f]{32}"), id);
        // Start notices: the newer version players.json names, our verified report.
        first.until("the notices", () -> text(first.printed()).contains("Lookout 1.0.2 is out.")
                && text(first.printed()).contains("Your report on Marrowind (KillAura) was verified"));

        // The saved text is reused with two edits so the same id reaches the second run; each
        // replace needs the saved file's exact spacing, and one that finds no match leaves the
        // text unchanged.
        Harness again = new Harness(saved.replace("\"wizardDone\": false", "\"wizardDone\": true")
                .replace("\"language\": \"auto\"", "\"language\": \"fr\"")).join("mc.hypixel.net");
        again.until("the notice in French", () -> text(again.printed()).contains("Lookout 1.0.2 est disponible."));
        // With wizardDone true, no screen opens.
        assertNull(again.mc.m);
        // The second run's save still holds the first run's id.
        assertTrue(Files.readString(again.dir.resolve("lookout-config.json")).contains(id));
    }

    @Test
    void aConfigThatFailsToParseIsNeitherSavedOverNorSetUpAgain() throws Exception {
        // The double comma makes this fail to parse.
        String broken = "{\"wizardDone\": true,, \"language\": \"fr\"}";
        Harness h = new Harness(broken).join("mc.hypixel.net");
        h.tick();
        assertNull(h.mc.m, "no wizard");
        // The file still holds the broken text unchanged, so nothing was written over it.
        assertEquals(broken, Files.readString(h.dir.resolve("lookout-config.json")));
    }

    @Test
    void theConfigLanguageChangesTheSettingsAndAutoFollowsTheGame() throws Exception {
        Harness h = new Harness(Harness.DONE).join("mc.hypixel.net");
        h.say("/lookout");
        h.tick();
        assertTrue(text(h.frame()).contains("Alerts"));
        // As the settings' language choice does: the config's language, then applyLanguage.
        Field f = SettingsScreen.class.getDeclaredField("game");
        f.setAccessible(true);
        LookoutGame game = (LookoutGame) f.get(h.mc.m);
        game.config().language = "de";
        game.applyLanguage();
        h.say("/lookout");
        h.tick();
        assertTrue(text(h.frame()).contains("Warnungen"));
        game.config().language = "auto";
        // With language set to auto, the value set on mc.t.aN is what applyLanguage follows.
        h.mc.t.aN = "ja_JP";
        game.applyLanguage();
        h.say("/lookout");
        h.tick();
        assertTrue(text(h.frame()).contains("アラート"));
        game.config().language = "en";
        game.applyLanguage();
    }

    @Test
    void inAPartyOurFlagsGoToItAndTheOthersShowInChat() throws Exception {
        Harness h = lobby("{\"wizardDone\": true, \"notifyFlags\": \"CHAT\"}");
        h.chat("§b[MVP§c+§b] Alex §ejoined the party.");
        // A separate API client posts a flag as a party member; this flag is the one that should
        // appear in our chat.
        LookoutApi api = new LookoutApi(LookoutConfig.DEFAULT_API, "test", new UrlTransport());
        assertTrue(api.partyFlag("alex,steve", "Marrowind", "REACH", "Alex"));
        // Marrowind walks on at full pace while eating, which our flagger flags as NoSlow.
        bex cheat = h.spawn("Marrowind", Harness.MARROWIND, 0, 64, 0);
        cheat.C = true;
        cheat.itemInUse = new zx(new zw("Apple", 1));
        h.until("both flags shared", () -> {
            // Each poll adds 0.3 to cheat.u, so the change goes on for as long as the wait lasts.
            cheat.u += 0.3;
            // Both directions must hold in one poll: the party's flag shown in our chat, and our
            // own flag, with our name, listed by the API for the party.
            return plain(h.printed()).contains("⚑ Marrowind Reach · flagged by Alex of your party [Report]")
                    && api.partyFlags("alex,steve", 0).stream().anyMatch(f -> f[1].equals("NOSLOW") && f[2].equals("Steve"));
        });
    }
}
