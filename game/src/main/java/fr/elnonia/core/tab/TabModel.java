/*
 * Turns the lobby's players into sorted table rows. For each player, row asks the Lookup for
 * stats, nick verdict, tags and ranked data. It then scores a threat, picks a sort level and fills
 * each requested column through statCell, rbwCell or tags. rows orders spectators last and
 * everyone else by the chosen Sort. summary counts threat levels over the finished rows for the
 * line above the table.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.encounters.Encounters;
import fr.elnonia.core.format.StatColors;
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
import fr.elnonia.core.threat.ThreatInput;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.threat.ThreatScorer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Builds the rows of the stats table from the lobby: cells per column, threat, sort order. */
public final class TabModel {

    /** TEAM: your team first, then the others by team; THREAT and STAR: highest first. */
    public enum Sort { TEAM, THREAT, STAR }

    /** Where the model gets what it knows about each player. */
    public interface Lookup {
        PlayerResult result(UUID uuid);

        NickDetector.Verdict nick(LobbyPlayer player);

        /** Games seen with this player in the last 24 hours (the sniper rule). */
        int gamesToday(LobbyPlayer player);

        List<UrchinTag> urchinTags(LobbyPlayer player);

        PersonalTags.Tag personalTag(LobbyPlayer player);

        boolean inParty(LobbyPlayer player);

        /** The verified cheat a player was caught with, or null. */
        String verifiedCheat(LobbyPlayer player);

        /** Streamer mode or a hidden name: no stats on the row. */
        boolean hideStats(LobbyPlayer player);

        RbwStats rbw(LobbyPlayer player);

        /** The Duels kind being played (see {@link GameMode#duelKind}), null for none. */
        default String duelKind() {
            return null;
        }

        default String badge(LobbyPlayer player) {
            return null;
        }

        /** Labels other features add at the end of the tags, "" for none. */
        default String flaggerLabel(LobbyPlayer player) {
            return "";
        }
    }

    /** Hypixel's team order: red, blue, green, yellow, aqua, white, pink, grey. */
    private static final String TEAMS = "c9aebfd78";
    /**
     * Only the levels listed here are printed by summary, in this order.
     */
    private static final ThreatLevel[] SUMMARY = {ThreatLevel.EXTREME, ThreatLevel.HIGH, ThreatLevel.MEDIUM,
            ThreatLevel.LOW, ThreatLevel.UNKNOWN};

    private final ThreatScorer scorer;
    private final boolean ranks;

    /** ranks: put the Hypixel rank from the stats before names whose prefix shows none. */
    public TabModel(ThreatScorer scorer, boolean ranks) {
        this.scorer = scorer;
        this.ranks = ranks;
    }

    /** The rows, sorted, spectators last; hideParty leaves out the party's rows, yours kept. */
    public List<TabRow> rows(List<LobbyPlayer> players, List<Column> columns, Sort sort, Lookup lookup,
                             boolean hideParty, GameMode mode) {
        char own = 0;
        List<TabRow> rows = new ArrayList<>();
        for (LobbyPlayer p : players) {
            if (p.self) own = p.teamColor;
            boolean inParty = lookup.inParty(p);
            // Your own row is always kept, even when hideParty is set and you are in the party.
            if (!(hideParty && inParty && !p.self)) rows.add(row(p, inParty, columns, lookup, mode));
        }
        final char mine = own;
        // Under THREAT, UNKNOWN gets key 1 and every other level its negated ordinal, so a larger
        // ordinal sorts first and unknown comes last; ties go to the higher level.
        Comparator<TabRow> order = sort == Sort.THREAT
                ? Comparator.<TabRow>comparingInt(r -> r.threat == ThreatLevel.UNKNOWN ? 1 : -r.threat.ordinal())
                        .thenComparingInt(r -> -r.level)
                : sort == Sort.STAR ? Comparator.comparingInt(r -> -r.level)
                // A colour outside Hypixel's order finds itself at the end of TEAMS + colour.
                : Comparator.<TabRow>comparingInt(r -> r.teamColor == mine ? -1 : (TEAMS + r.teamColor).indexOf(r.teamColor))
                        .thenComparingInt(r -> r.teamColor);
        // Boolean false sorts before true, so spectators go last under any sort. Under TEAM, your
        // colour keys -1, red 'c' 0 and blue '9' 1; a colour such as '3' is found at index 9,
        // after every team, and ties break by char value.
        rows.sort(Comparator.<TabRow, Boolean>comparing(r -> r.spectator).thenComparing(order));
        return rows;
    }

    private TabRow row(LobbyPlayer p, boolean inParty, List<Column> columns, Lookup lookup, GameMode mode) {
        boolean hidden = lookup.hideStats(p);
        boolean nicked = lookup.nick(p) == NickDetector.Verdict.NICKED;
        PlayerResult result = lookup.result(p.uuid);
        // Stats are dropped for a hidden player and for any lookup not yet answered or not ok, so
        // everything below treats a null s as nothing to show.
        BedwarsStats s = hidden || result == null || !result.isOk() ? null : result.stats;
        // Fetched in every mode, because RBW_ cells are filled whenever those columns are
        // requested.
        RbwStats rbw = hidden ? null : lookup.rbw(p);
        // Sky Wars, Duels and the Bridge have their own wins, ratios and streaks.
        ModeStats m = s == null ? null : mode == GameMode.SKYWARS ? s.skywars
                : mode == GameMode.DUELS ? s.duels : mode == GameMode.BRIDGE ? s.bridge : null;
        // In these modes the Hypixel columns must come from m, so a missing m shows the empty
        // marker instead of falling back to Bed Wars numbers.
        boolean ownStats = mode == GameMode.SKYWARS || mode == GameMode.DUELS || mode == GameMode.BRIDGE;
        // Only the strongest Urchin tag is used, both for scoring and in the tag cell.
        UrchinTag urchin = UrchinTag.strongestTag(lookup.urchinTags(p));
        UrchinTag.Level strongest = urchin == null ? null : urchin.level;
        String cheat = lookup.verifiedCheat(p);
        PersonalTags.Tag tag = lookup.personalTag(p);
        boolean ranked = mode == GameMode.RANKED;
        // Scored as the game alert scores: Bed Wars stats never count in ranked, a verified cheat
        // counts as a confirmed cheater, and any tag but a friend's or a report raises the level.
        ThreatLevel threat = p.spectator ? ThreatLevel.UNKNOWN : scorer.score(ThreatInput.of(ranked ? null : s, nicked,
                strongest == UrchinTag.Level.CONFIRMED || cheat != null,
                tag != null && tag.kind != PersonalTags.Kind.FRIEND || strongest == UrchinTag.Level.CHEATER_REPORT
                        || strongest == UrchinTag.Level.SNIPER));
        // The STAR sort orders by this value: the ELO in ranked, the Sky Wars star in Sky Wars,
        // and the Bed Wars star elsewhere. It is -1 when unknown, so those rows sort last.
        int level = ranked ? (rbw == null ? -1 : rbw.elo)
                : mode == GameMode.SKYWARS ? (m == null ? -1 : m.star) : s == null ? -1 : s.star;
        // A nick's real stats are unknown; anyone else without them has none to show.
        String none = nicked ? "§c?" : "§8-";
        Map<Column, String> cells = new EnumMap<>(Column.class);
        for (Column c : columns) {
            cells.put(c, p.spectator && c != Column.NAME ? "" : switch (c) {
                // The stats rank is passed only with ranks on, outside ranked and with stats
                // found; decorate still adds it only when the prefix shows none.
                case NAME -> RankOrder.decorate(p.prefix, ranks && !ranked && s != null ? s.rank : null,
                        p.teamColor, p.name);
                // Out of 20: red from a third down.
                case HP -> p.health < 0 ? "" : "§" + (p.health >= 14 ? 'a' : p.health >= 7 ? 'e' : 'c') + p.health;
                // A ping of 0 or less counts as unknown.
                case PING -> p.pingMs > 0 ? "§" + StatColors.ping(p.pingMs) + p.pingMs : "§8-";
                case TAGS -> tags(p, lookup, nicked, cheat, tag, urchin);
                case THREAT -> "§" + threat.colorCode + I18n.t("threat." + threat.name());
                case RBW_RANK, RBW_ELO, RBW_WLR, RBW_WINS, RBW_MVPS, RBW_WS -> rbw == null ? none : rbwCell(c, rbw);
                // statCell is reached only with s set and, in Sky Wars, Duels or Bridge, with m
                // set too, which is why it reads them without checks.
                default -> s == null || ownStats && m == null ? none : statCell(c, s, m, mode, lookup.duelKind(), none);
            });
        }
        return new TabRow(p.uuid, p.teamColor, p.self, p.partyMember, inParty, p.spectator, threat, level, cells);
    }

    /** A Hypixel stat; m is the mode's own stats, null in Bed Wars. */
    private static String statCell(Column c, BedwarsStats s, ModeStats m, GameMode mode, String kind, String none) {
        switch (c) {
            case STAR:
                return StatColors.star(mode == GameMode.SKYWARS ? m.star : s.star);
            case FKDR:
                // FKDR, BBLR, FINALS and LEVEL always read the Bed Wars fields, whatever the mode.
                return "§" + StatColors.fkdr(s.fkdr) + StatColors.ratio(s.fkdr);
            case WLR:
                // m is null only outside Sky Wars, Duels and Bridge, and then the Bed Wars value
                // is used.
                double wlr = m == null ? s.wlr : m.wlr;
                return "§" + StatColors.wlr(wlr) + StatColors.ratio(wlr);
            case WS:
                // A hidden winstreak is unknown, not zero.
                Integer ws = m == null ? s.winstreak : m.winstreak;
                return "§f" + (ws == null ? "?" : ws);
            case BBLR:
                return "§f" + StatColors.ratio(s.bblr);
            case FINALS:
                return "§f" + s.finalKills;
            case WINS:
                return "§f" + (m == null ? s.wins : m.wins);
            case KILLS:
                return "§f" + (m == null ? s.kills : m.kills);
            case KDR:
                return "§f" + StatColors.ratio(m == null ? s.kdr : m.kdr);
            case LEVEL:
                return "§f" + (int) s.networkLevel;
            case GOALS:
                // Goals always come from the Bridge stats, in any mode.
                return s.bridge == null ? none : "§f" + s.bridge.goals;
            default: // TITLE: the Bridge's own, else the title of the Duels kind, else the overall one
                // With kind "classic" and titles holding both "classic" and "all_modes", the
                // classic title is shown; a kind absent from the map falls back to all_modes.
                DuelTitle title = mode == GameMode.BRIDGE ? m.title : s.duels == null || s.duels.titles == null ? null
                        : s.duels.titles.containsKey(kind) ? s.duels.titles.get(kind) : s.duels.titles.get("all_modes");
                return title == null ? none : title.cell();
        }
    }

    private static String rbwCell(Column c, RbwStats r) {
        switch (c) {
            case RBW_RANK:
                // Coloured by its own name, e.g. "§cRuby".
                return "§" + RbwStats.colorOf(r.rank) + r.rank;
            case RBW_ELO:
                return r.cell();
            case RBW_WLR:
                // No losses: the ratio is the win count.
                double wlr = r.losses == 0 ? r.wins : (double) r.wins / r.losses;
                // Example: 28 wins and 16 losses give 1.75, while 5 wins and 0 losses give 5.
                return "§" + StatColors.wlr(wlr) + StatColors.ratio(wlr);
            case RBW_WINS:
                return "§f" + r.wins;
            case RBW_MVPS:
                return "§e" + r.mvps;
            default: // RBW_WS
                return "§f" + r.streak;
        }
    }

    /** Verified cheat, your tag, the strongest Urchin tag, nick, sniper hint, badge, then other labels. */
    private static String tags(LobbyPlayer p, Lookup lookup, boolean nicked, String cheat, PersonalTags.Tag tag,
                               UrchinTag urchin) {
        List<String> out = new ArrayList<>();
        if (cheat != null) out.add("§4§l" + I18n.t("verified.tag"));
        if (tag != null) out.add("§" + tag.kind.colorCode + I18n.t("tag." + tag.kind.name()));
        if (urchin != null) out.add("§" + urchin.kind.colorCode + urchin.kind.label());
        if (nicked) out.add("§cNICK");
        int games = lookup.gamesToday(p);
        // Shows the count of games seen today once it reaches Encounters.SNIPER_GAMES.
        if (games >= Encounters.SNIPER_GAMES) out.add("§6⚠" + games);
        String badge = lookup.badge(p);
        // Only a marker is shown here, never the badge text itself.
        if (badge != null && !badge.isEmpty()) out.add("§6✦");
        String label = lookup.flaggerLabel(p);
        // Called without a null check, so an implementation must return "" rather than null.
        if (!label.isEmpty()) out.add(label);
        // Only the pieces present are joined, so there are no double spaces, and a player with no
        // tags gets "".
        return String.join(" ", out);
    }

    /** The line above the table: how many opponents stand at each threat level, highest first. */
    public static String summary(List<TabRow> rows) {
        // Indexed by ordinal, so every ThreatLevel has a slot even when SUMMARY does not print it.
        int[] count = new int[ThreatLevel.values().length];
        for (TabRow r : rows) {
            // You, your team and party, and spectators are no threat.
            if (!r.self && !r.partyMember && !r.spectator) count[r.threat.ordinal()]++;
        }
        StringBuilder out = new StringBuilder();
        for (ThreatLevel t : SUMMARY) {
            // Levels with no opponents are left out, so a lobby with none gives "".
            if (count[t.ordinal()] == 0) continue;
            // The grey dot goes in only before the second and later entries, so the line never
            // starts or ends with one.
            out.append(out.length() == 0 ? "" : " §8· ").append('§').append(t.colorCode)
                    .append(count[t.ordinal()]).append(' ').append(I18n.t("threat." + t.name()));
        }
        return out.toString();
    }
}
