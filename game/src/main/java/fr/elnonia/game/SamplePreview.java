package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.DuelTitle;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.ModeStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.tab.TabRow;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.ave;

/** A fictitious lobby with plausible stats, for previewing the tab table. Its
 *  {@link TabModel.Lookup} supplies stand-ins so every column has realistic data. */
final class SamplePreview {

    /**
     * These UUIDs have version 0, never 4. UUID equality is by value, so new UUID(1, 3) used below
     * is the same key as RAVENHOLLOW.
     */
    private static final UUID YOU = new UUID(1, 1);
    private static final UUID STEVE = new UUID(1, 2);
    private static final UUID RAVENHOLLOW = new UUID(1, 3);
    private static final UUID MARROWIND = new UUID(1, 4);
    private static final UUID TOLLBRIDGE = new UUID(1, 6);

    /**
     * Every player in players() needs a RESULTS entry, because the lookup's nick() calls a method
     * on it without a null check. The nicked player (1, 5) has no RBW entry, so rbw() returns null
     * for that player.
     */
    private static final Map<UUID, PlayerResult> RESULTS = new HashMap<UUID, PlayerResult>();
    private static final Map<UUID, RbwStats> RBW = new HashMap<UUID, RbwStats>();

    static {
        RESULTS.put(YOU, ok(312, 3.20, 1.60, 5, 2.10, "MVP+"));
        RESULTS.put(STEVE, ok(148, 1.40, 0.90, 2, 1.10, "VIP"));
        RESULTS.put(new UUID(1, 3), ok(1203, 14.80, 6.10, 31, 4.20, "MVP++"));
        RESULTS.put(new UUID(1, 4), ok(412, 4.60, 1.90, null, 2.30, "MVP"));
        PlayerResult nick = new PlayerResult(); nick.status = "not_found"; // no such player: a nick
        RESULTS.put(new UUID(1, 5), nick);
        RESULTS.put(new UUID(1, 6), ok(256, 2.10, 1.10, 4, 1.40, null));

        RBW.put(YOU, rbw(620, "Ruby", 28, 16, 11, 167));
        RBW.put(STEVE, rbw(240, "Gold", 12, 14, 2, null));
        RBW.put(RAVENHOLLOW, rbw(1420, "Quartz", 210, 61, 88, 3));
        RBW.put(MARROWIND, rbw(905, "Amethyst", 96, 70, 31, 41));
        RBW.put(TOLLBRIDGE, rbw(350, "Diamond", 20, 19, 5, 512));
    }

    private static RbwStats rbw(int elo, String rank, int wins, int losses, int mvps, Integer pos) {
        RbwStats r = new RbwStats();
        r.elo = elo; r.rank = rank; r.wins = wins; r.losses = losses; r.mvps = mvps;
        // The streak comes from the wins so rows differ: 28 wins gives 0, 96 gives 5 and 20 gives
        // 6.
        r.position = pos; r.streak = wins % 7;
        return r;
    }

    private SamplePreview() {}

    /** The local player's name for *your* row, or "You" when there is none. */
    private static String you() {
        ave mc = ave.A();
        String name = (mc != null && mc.h != null) ? mc.h.e_() : null;
        return (name == null || name.isEmpty()) ? "You" : name;
    }

    /** The lobby: the local player plus five others. */
    private static List<LobbyPlayer> players() {
        return Arrays.asList(
            new LobbyPlayer(YOU, you(), 'c', "\u00A7c\u00A7lR \u00A7c", 0, true, false, 20),
            new LobbyPlayer(STEVE, "Steve", 'c', "\u00A7c\u00A7lR \u00A7c", 0, false, true, 14),
            new LobbyPlayer(new UUID(1, 3), "Ravenhollow", '9', "\u00A79\u00A7lB \u00A79", 0, false, false, 20),
            new LobbyPlayer(new UUID(1, 4), "Marrowind_", '9', "\u00A79\u00A7lB \u00A79", 0, false, false, 17),
            new LobbyPlayer(new UUID(1, 5), "Nicked", 'a', "\u00A7a\u00A7lG \u00A7a", 0, false, false, 6),
            new LobbyPlayer(new UUID(1, 6), "Tollbridge", 'a', "\u00A7a\u00A7lG \u00A7a", 0, false, false, 18));
    }

    /**
     * Counts are derived from the ratios so each column agrees with them. For fkdr 3.20, wlr 1.60
     * and star 312 this gives 2880 final kills, 1120 wins, 6720 kills, kdr 1.44 and network level
     * 55.6. A null winstreak stays null for duels and skywars.
     */
    private static PlayerResult ok(int star, double fkdr, double wlr, Integer winstreak, double bblr, String rank) {
        BedwarsStats s = new BedwarsStats();
        s.star = star; s.rank = rank; s.fkdr = fkdr; s.wlr = wlr; s.winstreak = winstreak; s.bblr = bblr;
        s.finalKills = (int) Math.round(fkdr * 900); s.wins = (int) Math.round(wlr * 700);
        s.kills = (int) Math.round(fkdr * 2100); s.kdr = Math.round(fkdr * 45.0) / 100d;
        s.networkLevel = 40 + star / 20.0;
        s.duels = mode(Math.round(wlr * 900), 900, fkdr * 0.8, winstreak);
        s.bridge = mode(Math.round(wlr * 300), 300, fkdr * 0.6, null); s.bridge.goals = (int) Math.round(wlr * 700);
        // A duel title tier scaled from the FKDR, so the Title column previews.
        String[] tiers = {"rookie", "iron", "gold", "diamond", "master", "legend", "grandmaster", "godlike"};
        // fkdr / 2 picks the tier, clamped to the last one: 3.20 gives "iron", and 14.80 gives
        // index 7, "godlike". The level runs from 1 to 5 by star, so 312 gives 3.
        String tier = tiers[Math.min(tiers.length - 1, (int) (fkdr / 2.0))];
        s.bridge.title = new DuelTitle(tier, 1 + (star % 5));
        s.duels.titles = new HashMap<String, DuelTitle>();
        s.duels.titles.put("all_modes", new DuelTitle(tier, 1 + (star % 5)));
        s.skywars = mode(Math.round(wlr * 150), 300, fkdr * 0.5, winstreak == null ? null : winstreak / 3);
        // Kept at least 1 so low stars still show: 148 / 40 gives 3, and 39 gives 1.
        s.skywars.star = Math.max(1, star / 40);
        PlayerResult r = new PlayerResult(); r.status = "ok"; r.stats = s;
        return r;
    }

    /**
     * losses must be above zero; the calls here pass 300 or 900. Deaths are fixed at 1000, so
     * kills / deaths equals kdr. For example, 1440 wins over 900 losses gives a wlr of 1.60.
     */
    private static ModeStats mode(long wins, int losses, double kdr, Integer winstreak) {
        ModeStats m = new ModeStats();
        m.wins = (int) wins; m.losses = losses; m.wlr = Math.round((wins * 100.0 / losses)) / 100d;
        m.kills = (int) Math.round(kdr * 1000); m.deaths = 1000; m.kdr = Math.round(kdr * 100) / 100d;
        m.winstreak = winstreak; return m;
    }

    /** Rows for the sample lobby, built by the real tab model; {@code hideStats} blanks your own
     *  row in streamer mode. */
    static List<TabRow> rows(final LookoutConfig config, TabModel model,
                             List<Column> columns, TabModel.Sort sort, boolean hideParty, final GameMode mode) {
        return model.rows(players(), columns, sort, new TabModel.Lookup() {
            // Steve is the only party member, so hideParty has a row to act on.
            public boolean inParty(LobbyPlayer p) { return STEVE.equals(p.uuid); }
            public PlayerResult result(UUID u) { return RESULTS.get(u); }
            public NickDetector.Verdict nick(LobbyPlayer p) {
                return RESULTS.get(p.uuid).isNotFound() ? NickDetector.Verdict.NICKED : NickDetector.Verdict.NOT_NICKED;
            }
            public boolean hideStats(LobbyPlayer p) { return p.self && config.streamerMode; }
            public String verifiedCheat(LobbyPlayer p) {          // one verified cheater in the demo
                return MARROWIND.equals(p.uuid) ? "KillAura" : null;
            }
            public List<UrchinTag> urchinTags(LobbyPlayer p) {
                // A sniper tag in the preview, so the Tag column demos the Urchin flags — hidden
                // for ranked. Skipped entirely with the feature off.
                return config.urchinEnabled && mode != GameMode.RANKED && RAVENHOLLOW.equals(p.uuid)
                        ? Collections.singletonList(new UrchinTag("sniper", "sample", System.currentTimeMillis()))
                        : Collections.<UrchinTag>emptyList();
            }
            public PersonalTags.Tag personalTag(LobbyPlayer p) {
                // A personal Sniper tag on one sample player, so the Tag column demos yours.
                return TOLLBRIDGE.equals(p.uuid) ? PersonalTags.Tag.sample(PersonalTags.Kind.SNIPER, "Tollbridge", "") : null;
            }
            public RbwStats rbw(LobbyPlayer p) { return RBW.get(p.uuid); }
            public int gamesToday(LobbyPlayer p) {
                // A sniper hint on one sample player, following its toggle like the live hints.
                return config.sniperHints && TOLLBRIDGE.equals(p.uuid) ? 3 : 0;
            }
        }, hideParty, mode);
    }
}
