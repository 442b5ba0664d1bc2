/*
 * Builds the lobby alert from a list of Player records. groups sorts each shown player into
 * threats, nicks, repeats and flagged; local and party turn those groups into chat text, and sound
 * picks one cue. Include decides which groups exist and whether party members count, and Style
 * decides how each entry reads. The group index ties ICONS, KEYS and the lists from groups
 * together, so all three must keep the same length and order. A Player is built with its fixed
 * facts and then filled in through details, elo and flagged, which change it in place.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.encounters.Encounters;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.threat.ThreatLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game-start alert: who in the lobby deserves a look (threats, nicks, players met again and
 * again today, flagged players) as chat lines for yourself, or as one plain line for party chat.
 */
public final class GameAlert {

    /** The sound cue of each kind of alert. */
    public enum Sound { THREAT, NICK, REPEAT, PARTY }

    /** The pieces of a player's entry; the style sets their order and which show. */
    public enum Part { STAR, RANK, NAME, FKDR, WLR, WS }

    /** The groups of the alert, in the order they are written: icon and text key. */
    private static final String[] ICONS = {"§c⚠ ", "§5⚠ ", "§e⚠ ", "§6⚑ "};
    /**
     * party reads no KEYS entry past its length, which is how the summary group it appends gets no
     * label.
     */
    private static final String[] KEYS = {"alert.threats", "alert.nicks", "alert.repeats", "alert.flagged"};

    private GameAlert() {}

    /** One player of the lobby, as the alert sees them. */
    public static final class Player {
        public final String name;
        /** -1 when the stats are unknown (none loaded, or ranked). */
        public final int star;
        public final double fkdr;
        public final ThreatLevel threat;
        public final boolean nicked;
        public final int gamesToday;
        public final boolean partyMember;
        /** Team colour code, '\0' when none. */
        public char team;
        public String rank = "";
        public double wlr;
        /** Null when the winstreak is hidden or unknown. */
        public Integer winstreak;
        /** Ranked ELO, 0 when unknown. */
        public int elo;
        /** The one flag shown for the player (tag, its colour, why); tag is null when unflagged. */
        public String tag;
        public char tagColor;
        public String reason;

        public Player(String name, int star, double fkdr, ThreatLevel threat, boolean nicked, int gamesToday) {
            this(name, star, fkdr, threat, nicked, gamesToday, false);
        }

        public Player(String name, int star, double fkdr, ThreatLevel threat, boolean nicked, int gamesToday,
                      boolean partyMember) {
            this.name = name;
            this.star = star;
            this.fkdr = fkdr;
            this.threat = threat;
            this.nicked = nicked;
            this.gamesToday = gamesToday;
            this.partyMember = partyMember;
        }

        /**
         * Returns this so it can be chained onto the constructor; the fields it sets stay mutable
         * afterwards.
         */
        public Player details(char team, String rank, double wlr, Integer winstreak) {
            this.team = team;
            this.rank = rank;
            this.wlr = wlr;
            this.winstreak = winstreak;
            return this;
        }

        public void elo(int elo) {
            this.elo = elo;
        }

        public void flagged(String tag, char color, String reason) {
            this.tag = tag;
            this.tagColor = color;
            this.reason = reason;
        }

        public boolean isFlagged() {
            return tag != null;
        }

        /** A nick's threat level is the configured guess, so nicks get their own group instead. */
        boolean threatening() {
            // Nicks are left out even at HIGH or EXTREME, so a nicked player never lands in the
            // threat group or counts as a threat in the summary.
            return !nicked && (threat == ThreatLevel.HIGH || threat == ThreatLevel.EXTREME);
        }

        /** The sniper rule: met in this many games within a day. */
        boolean repeat() {
            // The comparison is inclusive: gamesToday equal to SNIPER_GAMES already counts.
            return gamesToday >= Encounters.SNIPER_GAMES;
        }
    }

    /** Which groups an alert carries. */
    public static final class Include {
        final boolean threats, nicks, repeats, teammates, flags, summary;

        public Include(boolean threats, boolean nicks, boolean repeats, boolean teammates) {
            // The short form turns flags and summary off.
            this(threats, nicks, repeats, teammates, false, false);
        }

        /** teammates: whether your party members are listed too. */
        public Include(boolean threats, boolean nicks, boolean repeats, boolean teammates, boolean flags,
                       boolean summary) {
            this.threats = threats;
            this.nicks = nicks;
            this.repeats = repeats;
            this.teammates = teammates;
            this.flags = flags;
            this.summary = summary;
        }
    }

    /** How a player's entry reads: the name colour, the parts shown and their order, one line each or not. */
    public static final class Style {
        /**
         * Part.values() in declaration order: STAR, RANK, NAME, FKDR, WLR, WS.
         */
        public static final List<Part> DEFAULT_ORDER = Collections.unmodifiableList(Arrays.asList(Part.values()));

        final String nameColor;
        final boolean rank, star, fkdr, wlr, ws;
        final List<Part> order;
        /** One line per player instead of one line per group. */
        boolean stacked;

        /** nameColor: TEAM, THREAT or WHITE. */
        public Style(String nameColor, boolean rank, boolean star, boolean fkdr, boolean wlr, boolean ws,
                     List<Part> order) {
            this.nameColor = nameColor;
            this.rank = rank;
            this.star = star;
            this.fkdr = fkdr;
            this.wlr = wlr;
            this.ws = ws;
            // The order is cleaned on the way in, so entry can rely on each part appearing exactly
            // once.
            this.order = cleanOrder(order);
        }

        public Style stacked(boolean stacked) {
            this.stacked = stacked;
            return this;
        }

        /** Every part once, in the saved order; parts missing from it (or null from an old file) follow in the default order. */
        public static List<Part> cleanOrder(List<Part> saved) {
            List<Part> out = new ArrayList<>();
            // Nulls and repeats are dropped from the saved list: [NAME, null, NAME, FKDR] becomes
            // NAME, FKDR, then STAR, RANK, WLR, WS.
            if (saved != null) for (Part p : saved) if (p != null && !out.contains(p)) out.add(p);
            for (Part p : DEFAULT_ORDER) if (!out.contains(p)) out.add(p);
            return out;
        }

        String entry(Player p) {
            StringBuilder out = new StringBuilder();
            // A negative star marks unknown stats, and it hides star, FKDR and WLR together.
            boolean known = p.star >= 0;
            for (Part part : order) {
                String s = null;
                switch (part) {
                    case NAME:
                        // THREAT takes the threat level's colour code; WHITE, or a player with no
                        // team, gives 'f'; any other value uses the team colour.
                        char c = "THREAT".equals(nameColor) ? p.threat.colorCode
                                : "WHITE".equals(nameColor) || p.team == '\0' ? 'f' : p.team;
                        s = "§" + c + p.name;
                        break;
                    case RANK:
                        if (rank && p.rank != null && !p.rank.isEmpty()) s = StatColors.rank(p.rank);
                        break;
                    case STAR:
                        // Ranked players have no Bed Wars stats; their ELO takes the star's place.
                        if (star && known) s = StatColors.star(p.star);
                        else if (star && p.elo > 0) s = "§f" + p.elo + " §7ELO";
                        break;
                    case FKDR:
                        if (fkdr && known) s = "§7FKDR §" + StatColors.fkdr(p.fkdr) + StatColors.ratio(p.fkdr);
                        break;
                    case WLR:
                        if (wlr && known) s = "§7WLR §" + StatColors.wlr(p.wlr) + StatColors.ratio(p.wlr);
                        break;
                    // The default branch covers WS, the last Part.
                    default:
                        if (ws && p.winstreak != null) s = "§7WS §f" + p.winstreak;
                }
                // Parts that produce nothing leave no gap, because a space goes in only between
                // two parts that are present.
                if (s != null) out.append(out.length() == 0 ? "" : " ").append(s);
            }
            return out.toString();
        }
    }

    /** The chat lines for yourself, each led by the accent prefix; empty when there is nothing to say. */
    public static List<String> local(List<Player> players, Include in, Style style) {
        List<String> out = new ArrayList<>();
        // Empty groups are skipped, so a group's icon and label appear only when it has entries.
        List<List<String>> groups = groups(players, in, style);
        for (int i = 0; i < groups.size(); i++) {
            List<String> entries = groups.get(i);
            if (entries.isEmpty()) continue;
            String head = Accent.prefix() + ICONS[i] + "§f" + I18n.t(KEYS[i]) + " ";
            // Stacked repeats the head for every entry; otherwise one line joins the entries with
            // a grey comma.
            if (style.stacked) for (String e : entries) out.add(head + e);
            else out.add(head + String.join("§7, ", entries));
        }
        if (in.summary) out.add(Accent.prefix() + "§7" + summary(players, in));
        return out;
    }

    /** The one line for party chat, without colour codes (the server refuses them); null when there is nothing to say. */
    public static String party(List<Player> players, Include in, Style style) {
        String line = "";
        List<List<String>> groups = groups(players, in, style);
        // groups returns a new mutable list, so the summary can be appended as a fifth group that
        // has no key.
        if (in.summary) groups.add(Collections.singletonList(summary(players, in)));
        for (int i = 0; i < groups.size(); i++) {
            // lead holds the separator plus the group label before a group's first entry and ", "
            // after that, so two groups read "<threats label> A, B | <nicks label> C".
            String lead = (line.isEmpty() ? "" : " | ") + (i < KEYS.length ? I18n.t(KEYS[i]) + " " : "");
            for (String e : groups.get(i)) {
                // Colour codes are stripped from each piece before it is measured, so the length
                // counts only the text the server sees.
                String next = line + ChatText.strip(lead + e);
                // The game cuts chat at 100 characters, "/pc " included: the entries stop before that.
                if (next.length() + "/pc ".length() > 100) return line.isEmpty() ? null : line;
                line = next;
                lead = ", ";
            }
        }
        return line.isEmpty() ? null : line;
    }

    /** The one sound for an alert: a threat or flag first, then a nick, then a repeat; null for none. */
    public static Sound sound(List<Player> players, Include in) {
        Sound out = null;
        for (Player p : players) {
            if (!shown(p, in)) continue;
            // A threat or a flag ends the scan at once; a nick replaces a repeat found earlier,
            // but a repeat never replaces a nick.
            if (in.threats && p.threatening() || in.flags && p.isFlagged()) return Sound.THREAT;
            if (in.nicks && p.nicked) out = Sound.NICK;
            else if (in.repeats && p.repeat() && out == null) out = Sound.REPEAT;
        }
        return out;
    }

    /** Party members are left out unless the alert includes them. */
    private static boolean shown(Player p, Include in) {
        // With teammates off, party members disappear from every group, from the sound and from
        // the summary counts.
        return in.teammates || !p.partyMember;
    }

    /** The entries of each group, in the order of {@link #KEYS}. */
    private static List<List<String>> groups(List<Player> players, Include in, Style style) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) out.add(new ArrayList<>());
        for (Player p : players) {
            if (!shown(p, in)) continue;
            // A player can sit in several groups at once: a nick met often enough goes into both
            // nicks and repeats.
            if (in.threats && p.threatening()) out.get(0).add(style.entry(p));
            // Nicks show only the name in white, whatever the style.
            if (in.nicks && p.nicked) out.get(1).add("§f" + p.name);
            if (in.repeats && p.repeat()) out.get(2).add(style.entry(p) + " §7×" + p.gamesToday);
            // A flag entry carries the tag in its colour, then the name, then the reason in grey
            // when there is one.
            if (in.flags && p.isFlagged()) out.get(3).add("§" + p.tagColor + p.tag + " §f" + p.name
                    + (p.reason == null || p.reason.isEmpty() ? "" : " §7" + p.reason));
        }
        return out;
    }

    /** "8 players, 2 threats, 1 nick": counted among the players the alert covers. */
    private static String summary(List<Player> players, Include in) {
        int count = 0, threats = 0, nicks = 0;
        for (Player p : players) {
            if (!shown(p, in)) continue;
            count++;
            // Threats and nicks are counted whether or not their groups are included; only party
            // members are filtered out.
            if (p.threatening()) threats++;
            if (p.nicked) nicks++;
        }
        return I18n.t("alert.summary", count, threats, nicks);
    }
}
