/*
 * Builds tab rows with TabModel.rows from a lobby of LobbyPlayers and a map-backed Lookup, then
 * checks each cell's text, the threat level and the row order. player() stores an ok result for
 * every player given stats, so passing null stats leaves the player with no result at all. JUnit
 * builds a new instance for each test method, so the model and lookup fields start empty in every
 * test. Threat comes from a CASUAL scorer whose index is star times FKDR squared.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.DuelTitle;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.ModeStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.threat.ThreatPreset;
import fr.elnonia.core.threat.ThreatScorer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TabModelTest {

    /**
     * CASUAL thresholds, with HIGH as the level a nicked player gets, as the nick rows below show.
     */
    private final TabModel model = new TabModel(new ThreatScorer(ThreatPreset.CASUAL, ThreatLevel.HIGH), false);
    private final Lookup lookup = new Lookup();

    /** Answers from maps; only what a test puts in is known. */
    static final class Lookup implements TabModel.Lookup {
        /**
         * A player missing from this map has no result, and its row reads as UNKNOWN.
         */
        final Map<UUID, PlayerResult> results = new HashMap<>();
        final Map<String, RbwStats> rbw = new HashMap<>();
        /**
         * Names, not UUIDs, key these sets, so a test can mark a player before or after building
         * it.
         */
        final Set<String> nicked = new HashSet<>(), party = new HashSet<>(), hidden = new HashSet<>();
        /**
         * Returned by duelKind(); it stays null until a test sets it, and it picks which duel
         * title is shown.
         */
        String kind;

        public PlayerResult result(UUID uuid) { return results.get(uuid); }
        public NickDetector.Verdict nick(LobbyPlayer p) {
            return nicked.contains(p.name) ? NickDetector.Verdict.NICKED : NickDetector.Verdict.NOT_NICKED;
        }
        /**
         * Sniper's 3 shows up as the ⚠3 hint in its tag cell.
         */
        public int gamesToday(LobbyPlayer p) { return p.name.equals("Sniper") ? 3 : 2; }
        public List<UrchinTag> urchinTags(LobbyPlayer p) {
            // Only Sniper carries a sniper tag, which raises its threat one step.
            return p.name.equals("Sniper") ? Collections.singletonList(new UrchinTag("sniper", "", 0)) : Collections.emptyList();
        }
        public PersonalTags.Tag personalTag(LobbyPlayer p) {
            // Only Pal gets a friend tag, which leaves its threat unchanged.
            return p.name.equals("Pal") ? PersonalTags.Tag.sample(PersonalTags.Kind.FRIEND, "Pal", "") : null;
        }
        public boolean inParty(LobbyPlayer p) { return party.contains(p.name); }
        /**
         * A non-null answer marks a verified cheat, which forces EXTREME.
         */
        public String verifiedCheat(LobbyPlayer p) { return p.name.equals("Cheat") ? "KillAura" : null; }
        public boolean hideStats(LobbyPlayer p) { return hidden.contains(p.name); }
        public RbwStats rbw(LobbyPlayer p) { return rbw.get(p.name); }
        public String duelKind() { return kind; }
        /**
         * Added at the end of Sniper's tag cell. Everyone else gets an empty label.
         */
        public String flaggerLabel(LobbyPlayer p) { return p.name.equals("Sniper") ? "§dX" : ""; }
    }

    /**
     * Static, so UUIDs stay distinct across every player built in this class, not just within one
     * test.
     */
    private static int next;

    /**
     * The prefix mimics a team-letter prefix: Steve on c gives §c§lS §c. Ping 40 and health 12
     * feed the PING and HP cells, and null stats store no result.
     */
    private LobbyPlayer player(String name, char team, boolean self, boolean spectator, BedwarsStats s) {
        LobbyPlayer p = new LobbyPlayer(new UUID(7, ++next), name, team, "§" + team + "§l" + Character.toUpperCase(name.charAt(0)) + " §" + team,
                40, self, false, 12, spectator);
        if (s != null) {
            PlayerResult r = new PlayerResult();
            r.status = "ok";
            r.stats = s;
            lookup.results.put(p.uuid, r);
        }
        return p;
    }

    /**
     * Every player shares WLR 1.5, 300 wins and a streak of 4, so only star and FKDR move the
     * threat index.
     */
    private static BedwarsStats stats(int star, double fkdr) {
        BedwarsStats s = new BedwarsStats();
        s.star = star; s.fkdr = fkdr; s.wlr = 1.5; s.wins = 300; s.winstreak = 4;
        return s;
    }

    private List<String> names(List<TabRow> rows) {
        List<String> out = new ArrayList<>();
        // Part 1 of the split is the coloured name, and substring(2) drops its two-character
        // colour code to leave the bare name.
        for (TabRow r : rows) out.add(RankOrder.splitDecoration(r.cell(Column.NAME))[1].substring(2));
        return out;
    }

    @Test
    void cellsFollowTheMode() {
        BedwarsStats s = stats(312, 3.2);
        s.skywars = new ModeStats(); s.skywars.star = 9; s.skywars.wins = 40; s.skywars.winstreak = null;
        s.duels = new ModeStats(); s.duels.wins = 77; s.duels.wlr = 2.5;
        s.duels.titles = new HashMap<>();
        s.duels.titles.put("all_modes", new DuelTitle("iron", 2));
        s.duels.titles.put("classic", new DuelTitle("gold", 3));
        List<LobbyPlayer> lobby = Arrays.asList(player("Steve", 'c', true, false, s));
        List<Column> cols = Arrays.asList(Column.STAR, Column.NAME, Column.HP, Column.FKDR, Column.WLR, Column.WS,
                Column.WINS, Column.TITLE, Column.GOALS, Column.RBW_ELO, Column.PING);

        // BEDWARS reads the top-level stats. Its TITLE uses the all_modes duel title, iron 2 shown
        // as Iron II.
        TabRow bw = model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.BEDWARS).get(0);
        assertEquals("§b[312✫]", bw.cell(Column.STAR));
        assertEquals("§c§lS §cSteve", bw.cell(Column.NAME));
        assertEquals("§e12", bw.cell(Column.HP));
        assertEquals("§e3.20", bw.cell(Column.FKDR));
        assertEquals("§a1.50", bw.cell(Column.WLR));
        assertEquals("§f4", bw.cell(Column.WS));
        assertEquals("§f300", bw.cell(Column.WINS));
        assertEquals("§fIron II", bw.cell(Column.TITLE));
        assertEquals("§8-", bw.cell(Column.GOALS));
        assertEquals("§8-", bw.cell(Column.RBW_ELO));
        assertEquals("§a40", bw.cell(Column.PING));
        assertEquals("", bw.cell(Column.KDR)); // not asked for

        // SKYWARS swaps in the skywars star and wins, and its null streak prints ?. FKDR still
        // shows the Bed Wars 3.20.
        TabRow sw = model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.SKYWARS).get(0);
        assertEquals("§7[9✫]", sw.cell(Column.STAR));
        assertEquals("§f40", sw.cell(Column.WINS));
        assertEquals("§f?", sw.cell(Column.WS));
        assertEquals("§e3.20", sw.cell(Column.FKDR));

        // With kind classic, the classic title, gold 3, is shown instead of all_modes.
        lookup.kind = "classic";
        TabRow duel = model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.DUELS).get(0);
        assertEquals("§f77", duel.cell(Column.WINS));
        assertEquals("§e2.50", duel.cell(Column.WLR));
        assertEquals("§6Gold III", duel.cell(Column.TITLE));
        // No Bridge stats at all: every stat cell reads as none.
        TabRow bridge = model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.BRIDGE).get(0);
        assertEquals("§8-", bridge.cell(Column.WINS));
        assertEquals("§8-", bridge.cell(Column.FKDR));

        RbwStats r = new RbwStats();
        r.elo = 620; r.rank = "Ruby"; r.wins = 7;
        lookup.rbw.put("Steve", r);
        // RANKED takes its cells from the RbwStats the lookup returns by name, all coloured by the
        // Ruby rank.
        TabRow ranked = model.rows(lobby, Arrays.asList(Column.NAME, Column.RBW_ELO, Column.RBW_RANK, Column.RBW_WLR),
                TabModel.Sort.TEAM, lookup, false, GameMode.RANKED).get(0);
        assertEquals("§c620", ranked.cell(Column.RBW_ELO));
        assertEquals("§cRuby", ranked.cell(Column.RBW_RANK));
        assertEquals("§57.00", ranked.cell(Column.RBW_WLR)); // no losses: the wins
        // Bed Wars stats do not count in ranked.
        assertEquals(ThreatLevel.UNKNOWN, ranked.threat);
    }

    @Test
    void sortsKeepSpectatorsLast() {
        List<LobbyPlayer> lobby = Arrays.asList(
                player("Watcher", 'f', false, true, stats(2000, 20)),
                player("Blue", '9', false, false, stats(100, 1)),     // index 100: LOW
                player("Gray", '8', false, false, null),              // UNKNOWN
                player("Red", 'c', false, false, stats(500, 4)),      // 8000: HIGH
                player("Me", '9', true, false, stats(50, 5)),         // 1250: MEDIUM
                player("Green", 'a', false, false, stats(900, 5)));   // 22500: EXTREME
        List<Column> cols = Collections.singletonList(Column.NAME);
        // TEAM puts team 9, the one Me is on, first, and Blue and Me keep their lobby order within
        // it. Gray has no stats but still sorts with the players, and the spectator Watcher is
        // last despite its 2000 stars.
        assertEquals(Arrays.asList("Blue", "Me", "Red", "Green", "Gray", "Watcher"),
                names(model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.BEDWARS)));
        // THREAT runs from EXTREME down to LOW, then UNKNOWN.
        assertEquals(Arrays.asList("Green", "Red", "Me", "Blue", "Gray", "Watcher"),
                names(model.rows(lobby, cols, TabModel.Sort.THREAT, lookup, false, GameMode.BEDWARS)));
        // STAR sorts 900, 500, 100, 50 in that order. Gray, with no stats, follows, and Watcher
        // stays last.
        assertEquals(Arrays.asList("Green", "Red", "Blue", "Me", "Gray", "Watcher"),
                names(model.rows(lobby, cols, TabModel.Sort.STAR, lookup, false, GameMode.BEDWARS)));
    }

    @Test
    void partySpectatorsAndSummary() {
        // Party names go in before the rows are built, since inParty is asked for each row.
        lookup.party.addAll(Arrays.asList("Me", "Mate"));
        // Built directly, not through player(), so it has no result and an empty prefix.
        LobbyPlayer mate = new LobbyPlayer(new UUID(8, 1), "Mate", 'c', "", 0, false, true, -1);
        List<LobbyPlayer> lobby = Arrays.asList(
                player("Me", 'c', true, false, stats(900, 5)),
                mate,
                player("Watcher", 'f', false, true, stats(900, 5)),
                player("Foe", '9', false, false, stats(900, 5)),
                player("Other", '9', false, false, stats(100, 1)),
                player("Loading", '9', false, false, null));
        List<Column> cols = Arrays.asList(Column.NAME, Column.FKDR, Column.TAGS);

        List<TabRow> shown = model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, false, GameMode.BEDWARS);
        assertTrue(shown.get(1).inParty);
        // Index 5 is the last of six rows, since spectators end the list.
        TabRow watcher = shown.get(5);
        assertTrue(watcher.spectator);
        // A spectator's stat cells stay empty and its threat UNKNOWN even with 900 stars.
        assertEquals("", watcher.cell(Column.FKDR));
        assertEquals(ThreatLevel.UNKNOWN, watcher.threat);
        // You, your party and spectators are left out of the count.
        assertEquals("§41 " + I18n.t("threat.EXTREME") + " §8· §a1 " + I18n.t("threat.LOW") + " §8· §71 "
                + I18n.t("threat.UNKNOWN"), TabModel.summary(shown));

        // The summary above counts Foe (900×5²=22500, EXTREME), Other (100×1²=100, LOW) and
        // Loading (no result, UNKNOWN). With the fifth argument true, Mate's row is gone while Me
        // and the spectator stay.
        assertEquals(Arrays.asList("Me", "Foe", "Other", "Loading", "Watcher"),
                names(model.rows(lobby, cols, TabModel.Sort.TEAM, lookup, true, GameMode.BEDWARS)));
    }

    @Test
    void nickedNotFoundHiddenAndTaggedRows() {
        // A not_found result answers the lookup but holds no stats.
        PlayerResult notFound = new PlayerResult();
        notFound.status = "not_found";
        LobbyPlayer nick = player("Nick", 'c', false, false, null);
        LobbyPlayer gone = player("Gone", 'c', false, false, null);
        LobbyPlayer down = player("Down", 'c', false, false, null);
        LobbyPlayer secret = player("Secret", 'c', false, false, stats(900, 5));
        LobbyPlayer sniper = player("Sniper", 'c', false, false, stats(10, 1));
        LobbyPlayer cheat = player("Cheat", 'c', false, false, stats(10, 1));
        LobbyPlayer pal = player("Pal", 'c', false, false, stats(10, 1));
        lookup.results.put(nick.uuid, notFound);
        lookup.results.put(gone.uuid, notFound);
        // An unavailable result, here a rate limit, also leaves the row without stats.
        lookup.results.put(down.uuid, PlayerResult.unavailable("rate_limited"));
        lookup.nicked.add("Nick");
        lookup.hidden.add("Secret");
        List<Column> cols = Arrays.asList(Column.NAME, Column.STAR, Column.TAGS);
        // All seven players are on team c, so the rows come back in the order given and row i is
        // the i-th player.
        List<TabRow> rows = model.rows(Arrays.asList(nick, gone, down, secret, sniper, cheat, pal), cols,
                TabModel.Sort.TEAM, lookup, false, GameMode.BEDWARS);

        // Not found plus a NICKED verdict gives a red ? star and a NICK tag instead of the none
        // marker.
        assertEquals("§c?", rows.get(0).cell(Column.STAR));
        assertEquals("§cNICK", rows.get(0).cell(Column.TAGS));
        assertEquals(ThreatLevel.HIGH, rows.get(0).threat); // the nick level
        // Gone (not found, not nicked), Down (unavailable) and Secret (hidden, though at 900
        // stars) all read as none and UNKNOWN.
        for (int i = 1; i < 4; i++) {
            assertEquals("§8-", rows.get(i).cell(Column.STAR));
            assertEquals(ThreatLevel.UNKNOWN, rows.get(i).threat);
        }
        // The Urchin sniper tag raises LOW one step; three games today earn the sniper hint.
        assertEquals("§6Sniper §6⚠3 §dX", rows.get(4).cell(Column.TAGS));
        // Index 10×1²=10 is LOW, and the sniper tag lifts it one step to MEDIUM.
        assertEquals(ThreatLevel.MEDIUM, rows.get(4).threat);
        // Cheat's verified cheat puts a §4§l-styled tag first.
        assertTrue(rows.get(5).cell(Column.TAGS).startsWith("§4§l"));
        assertEquals(ThreatLevel.EXTREME, rows.get(5).threat);
        // A friend's tag raises nothing, as the alert leaves friends out.
        assertEquals(ThreatLevel.LOW, rows.get(6).threat);
    }
}
