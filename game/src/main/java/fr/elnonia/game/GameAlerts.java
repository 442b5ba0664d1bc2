package fr.elnonia.game;

import fr.elnonia.core.alerts.DangerousTeams;
import fr.elnonia.core.alerts.EloStake;
import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.alerts.GamePlan;
import fr.elnonia.core.alerts.PartyJoins;
import fr.elnonia.core.alerts.RushPlanner;
import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.encounters.Encounters;
import fr.elnonia.core.encounters.RankedHistory;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.BedStatus;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatInput;
import fr.elnonia.core.threat.ThreatScorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import unnamed.a;
import unnamed.ave;
import unnamed.bdb;
import unnamed.wn;

/** Game alerts for Bedwars and ranked: the start block, the party alert, the kill feed, the death recap and the tab hints. */
final class GameAlerts {
    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final StatsRepository stats;
    private final TabOverlay tab;
    private final RemoteFlags flags;
    private final File encountersFile;

    private final Encounters encounters;

    /// timing of the who command and the game alert
    private final GamePlan plan = new GamePlan();
    /// joins tracked for the party-join alert
    private final PartyJoins partyJoins = new PartyJoins();

    /// the live party, shared with the party table
    private final PartyTracker party;
    /// set once this world is known to be a team game
    private boolean teamSeen;

    /// longest wait for stats and tags before the alert goes out anyway
    private static final long ALERT_WAIT_MS = 12000L;
    /// when the alert is due; zero when there is nothing pending
    private long alertDueAt;

    GameAlerts(LookoutConfig config, LobbyReader lobby, StatsRepository stats, TabOverlay tab,
               RemoteFlags flags, File configDir, PartyTracker party) {
       this.party = party;
       this.config = config;
       this.lobby = lobby;
       this.stats = stats;
       this.tab = tab;
       this.flags = flags;
       this.encountersFile = new File(configDir, "lookout-encounters.json");
       // The history is loaded once, against the current time.
       this.encounters = Encounters.load(encountersFile, System.currentTimeMillis());
       // The tab shows the same same-day counts as the alert.
       tab.useEncounters(this::gamesToday);
    }

    /** Counts players, records joins for the party-join alert and notes the game start. */
    void onEvent(ChatEvent event) {
       if (event instanceof ChatEvent.PlayerJoined j) {
          plan.playerCount(j.count);
          /// your own join and people already in your party are not news
          boolean self = j.name.equalsIgnoreCase(lobby.selfName());
          // Case is ignored, and party members are left out of the party-join tracking.
          if (!self && !party.contains(j.name)) {
             partyJoins.joined(j.name, System.currentTimeMillis());
          }
       } else if (event instanceof ChatEvent.PlayerQuit) {
          plan.playerQuit();
       } else if (event instanceof ChatEvent.GameStarted) {
          plan.gameStarted(System.currentTimeMillis());
       }
    }

    /** A team game when the sidebar or mode says so, once seen in this world, or when two tab players share a colour. */
    boolean teamGame() {
       // Once the mode is seen it stays set until the next world change.
       if (PartyJoins.teamMode(lobby.sidebar(), lobby.modeKey())) {
          teamSeen = true;
          return true;
       }
       if (teamSeen) return true;
       /// fall back on the tab: two players on one colour is a team game
       Map<Character, Integer> count = new HashMap<>();
       for (LobbyPlayer p : lobby.players()) {
          // '\0' means no team colour and is not counted.
          if (p.teamColor == '\0') continue;
          Integer n = count.get(p.teamColor);
          count.put(p.teamColor, n == null ? 1 : n + 1);
          // The second player on any one colour is enough.
          if (n != null && n + 1 >= 2) return true;
       }
       return false;
    }

    /** Joined a new world: forgets the team mode, the pending alert, the plan and the party joins. */
    void onWorldChange() {
       teamSeen = false;
       alertDueAt = 0;
       plan.reset();
       partyJoins.reset();
    }

    /** True once the game has started. */
    boolean inLiveGame() {
       return plan.started();
    }

    /** Drives the who command and the deferred game alert. */
    void tick() {
       long now = System.currentTimeMillis();
       // The pending recap is driven before the Bedwars check, so a queued recap still resolves
       // after leaving the game.
       tickDeathRecap();

       /// the sidebar may show the team mode only later; remember it once seen
       if (!teamSeen && PartyJoins.teamMode(lobby.sidebar(), lobby.modeKey())) teamSeen = true;

       /// party joins are announced whatever the game
       partyJoined(now);

       if (!inBedWarsOrRanked()) return; // not a Bedwars game: no who, no alert

       // The configured delay is in seconds; the plan takes milliseconds.
       plan.alertDelay(config.alertDelay * 1000L);
       for (GamePlan.Action action : plan.due(now, lobby.players().size())) {
          if (action == GamePlan.Action.WHO) {
             // Auto who needs both the config switch and the remote flag. The log line is written
             // either way.
             boolean sent = config.autoWho && flags.allowed("auto_who");
             if (sent) send("/who");
             GameLog.line("who: " + (sent ? "sent" : "off"));
          } else {
             /// open the alert window instead of firing, so stats and tags land first
             alertDueAt = now;
             GameLog.line("alert due: " + lobby.players().size() + " players in the tab");
          }
       }

       /// the alert waits until every opponent has stats and no tag is still loading,
       /// with a hard stop
       if (alertDueAt > 0 && (ready() || now - alertDueAt > ALERT_WAIT_MS)) {
          GameLog.line("alert: " + (ready() ? "stats and tags ready" : "waited 10 s")
             + " after " + (now - alertDueAt) + " ms");
          // Cleared before firing so each due window sends the alert once. A new window opens only
          // when the plan reports the alert action again.
          alertDueAt = 0;
          gameAlert(now);
       }
    }

    /** True once every other player has stats, the count held steady and no tag is still loading. */
    private boolean ready() {
       List<LobbyPlayer> others = new ArrayList<>();
       for (LobbyPlayer p : lobby.players()) {
          if (p.self) continue;
          others.add(p);
          // A missing result returns before the count is tracked. The steady clock only starts
          // once every other player has stats.
          if (stats.result(p.uuid) == null) return false;
       }
       /// the tab loads in steps: hold the alert until the count is steady for a
       /// second and a half, so nobody is alerted mid-list
       long now = System.currentTimeMillis();
       // Only a change in the count restarts the clock; a different player at the same count does
       // not.
       if (others.size() != lastCount) {
          lastCount = others.size();
          countChangedAt = now;
       }
       // An empty list never counts as ready, so a lobby with nobody else is released only by the
       // hard stop. The count must also hold for 1500 ms: with 7 players at t=0 and 8 at t=1000,
       // the earliest release is t=2500.
       if (others.isEmpty() || now - countChangedAt < 1500) return false;
       return !tab.tagsPending(others);
    }

    /**
     * Starting at -1 makes the first full check count as a change and start the clock.
     */
    private int lastCount = -1;
    private long countChangedAt;

    /// Announces the joins PartyJoins reports as a party, in team games only.
    private void partyJoined(long now) {
       List<String> names = partyJoins.poll(now);
       if (names.isEmpty() || !config.partyJoinAlert || !flags.allowed("local_alerts")) return;
       // Checked last, after the cheaper switches.
       if (!teamGame()) return;
       ave mc = ave.A();
       // While mc.h is null nothing is shown.
       if (mc.h == null) return;

       StringBuilder list = new StringBuilder();
       // Every name after the first is preceded by a grey comma; the first takes the "§f" before
       // the list.
       for (String n : names) list.append(list.length() == 0 ? "" : "§7, §f").append(n);
        Notifier.say(Notifier.Kind.ALERT, "§d⚑ " + I18n.t("alert.party_joined", names.size())
          + " §f" + list);
       if (config.soundParty) Sounds.play(GameAlert.Sound.PARTY, config);
    }

   /// the local game alert, plus the party copy when enabled
    private void gameAlert(long now) {
       /// opponents: not yourself, not a party member, not a personal friend
       List<LobbyPlayer> opponents = new ArrayList<>();
       for (LobbyPlayer p : lobby.players()) {
          // Opponents leave out party members, but the alert list built below keeps them.
          if (!p.self && !p.partyMember && !friend(p)) opponents.add(p);
       }
       /// each game is recorded once, when its alert goes out
       if (config.sniperHints) record(opponents, now);

       ThreatScorer scorer = config.scorer();
       List<GameAlert.Player> players = new ArrayList<>();
       for (LobbyPlayer p : lobby.players()) {
          /// party members stay in the list; only you and your friends are left out
          if (p.self || friend(p)) continue;
          PersonalTags.Tag own = tab.personalTag(p);
          UrchinTag.Level urchin = UrchinTag.strongest(tab.urchinTags(p));
          String verified = flags.verifiedCheat(p.name);
          // Reported means any personal tag, a cheater report or a sniper tag; a confirmed Urchin
          // tag counts as a cheat instead.
          boolean reported = own != null || urchin == UrchinTag.Level.CHEATER_REPORT
             || urchin == UrchinTag.Level.SNIPER;
          PlayerResult r = stats.result(p.uuid);
          // Ranked games ignore Bedwars stats. Star then reads -1 and FKDR 0, and the score gets
          // null stats.
          BedwarsStats s = (!ranked() && r != null && r.isOk()) ? r.stats : null;
          boolean nicked = tab.nickVerdict(p) == NickDetector.Verdict.NICKED;
          GameAlert.Player player = new GameAlert.Player(p.name,
             s == null ? -1 : s.star, s == null ? 0 : s.fkdr,
             scorer.score(ThreatInput.of(s, nicked,
                urchin == UrchinTag.Level.CONFIRMED || verified != null, reported)),
             /// a verified cheat scores like a confirmed cheater
             nicked, p.partyMember ? 0 : gamesToday(p), p.partyMember);
          player.details(p.teamColor, s == null ? "" : s.rank, s == null ? 0 : s.wlr,
             s == null ? null : s.winstreak);
          if (ranked()) {
             RbwStats elo = rbw.apply(p.name);
             if (elo != null) player.elo(elo.elo);
          }
          UrchinTag tag = UrchinTag.strongestTag(tab.urchinTags(p));
          // Only one flag is shown, in this order: personal tag, verified cheat, Urchin tag,
          // community reports (three or more), smurf. A nicked player is never flagged as a smurf.
          if (own != null) player.flagged(I18n.t("tag." + own.kind.name()), own.kind.colorCode, own.note);
          else if (verified != null) player.flagged(I18n.t("verified.tag"), '4',
             I18n.t("verified.reason", cheatName(verified)));
          else if (tag != null) player.flagged(tag.kind.label(), tag.kind.colorCode, tag.reason);
          else if (config.communityHint && community.apply(p.name) >= 3) player.flagged(I18n.t("community.tag"), '6', I18n.t("community.reason", community.apply(p.name)));
          else if (config.smurfHint && !nicked && smurf(s)) player.flagged(I18n.t("smurf.tag"), 'd', I18n.t("smurf.reason", s.star));
          players.add(player);
       }

       /// the start lines are collected and written out as one block
       startBlock = new ArrayList<>();

       /// your own team first
       if (config.teammateStats && config.chatAlerts && flags.allowed("local_alerts")) {
          // Your team's line goes first in the block.
          for (String line : teammateLines()) startLine(line);
       }

       boolean posted = false;
       if (config.chatAlerts && flags.allowed("local_alerts")) {
          ave mc = ave.A();
          if (mc.h != null) {
             List<String> lines = GameAlert.local(players, chatInclude(), config.alertStyle());
            String prefix = Accent.prefix();
            // The accent prefix is stripped because the block header stands in for it.
            for (String line : lines) startLine(line.startsWith(prefix) ? line.substring(prefix.length()) : line);
            posted = !lines.isEmpty();
            int flagged = 0;
            for (GameAlert.Player p : players) if (p.isFlagged()) flagged++;
            GameLog.line("alert sent: " + players.size() + " players, "
                + flagged + " flagged, " + lines.size() + " lines");
          }
       }
       /// one sound for the whole alert
       if (posted) Sounds.play(GameAlert.sound(players, chatInclude()), config);
       /// opponents the flagger caught this week, with what it saw
       if (config.chatAlerts && config.flagger && flags.allowed("local_alerts")) {
          long nowMs = System.currentTimeMillis();
          for (LobbyPlayer p : opponents) {
             int week = GameFlagger.memory().count(p.name, nowMs);
             // Only opponents the flagger remembers at least once this week get a line.
             if (week <= 0) continue;
             StringBuilder what = new StringBuilder();
             for (String check : GameFlagger.memory().checks(p.name, nowMs))
                what.append(what.length() == 0 ? "" : ", ").append(I18n.t("flagger.short." + check));
            startLine("§6⚑ " + I18n.t("flagger.met_again")
                + " §f" + p.name + " §7" + I18n.t("flagger.week", week) + " §8(" + what + ")");
          }
       }
       /// ranked-only lines
       if (ranked() && config.chatAlerts && flags.allowed("local_alerts")) {
          if (config.eloStake) {
            String stake = eloStakeLine();
            if (stake != null) startLine(stake);
          }
          if (config.metBefore) {
            String met = metBeforeLine();
            if (met != null) startLine(met);
          }
          if (config.roleBuyPlan) for (String line : buyPlanLines()) startLine(line);
       }
       /// stacked teams, then the rush order
       dangerousTeams();
       // The rush order comes after the stacked-team warnings.
       if (config.rushPlanner && config.chatAlerts && flags.allowed("local_alerts")) {
          for (String line : rushLines()) startLine(line);
       }
       flushStartBlock();

       /// the party copy, sent by only one synced member
       if (config.partyAlert && !config.streamerMode && party.inParty() && flags.allowed("party_alert") && partyAlertIsMine()) {
          // The party copy uses its own switches. Repeats need sniper hints on as well, matching
          // the chat copy.
          GameAlert.Include include = new GameAlert.Include(config.partyThreats,
             config.partyNicks,
             config.partyRepeats && config.sniperHints,
             config.partyTeammates, config.partyFlags,
             config.partySummary);
          String line = GameAlert.party(players, include, config.alertStyle());
          // The party line is dropped, not queued, when the plan does not allow a command now.
          if (line != null && plan.mayCommand(now)) send("/pc " + line);
       }
    }

    /// the group icon leading each alert line
    private static final Pattern ICON = Pattern.compile(
       "^((?:§[0-9a-fk-or])*)[⚑⚠➜♦] ");
    /// the start block in the making; null outside a collection window
    private List<String> startBlock;

    /// Adds a start-block line, or writes it out directly when no block is being collected.
    private void startLine(String line) {
       if (startBlock != null) startBlock.add(line);
       else Notifier.say(Notifier.Kind.ALERT, line);
    }

    /**
     * Writes the collected start lines as one block with a header and indented
     * items; inside the block the header replaces the line icons.
     */
    private void flushStartBlock() {
       // The block is taken and cleared before writing, so any startLine call from here on writes
       // directly and is not lost in a discarded list.
       List<String> lines = startBlock;
       startBlock = null;
       if (lines == null || lines.isEmpty()) return;
       Notifier.say(Notifier.Kind.ALERT, "§f§l" + I18n.t("start.title"));
       // The header replaces the icons: ICON drops the leading icon and its space, and "$1" keeps
       // any colour codes in front of it. "§c⚠ text" comes out as "  §8▸ §r§ctext".
       for (String line : lines) {
          /// sub-items keep their depth behind the bullet
          if (line.startsWith("  §8▸ §r")) {
             // Lines already carrying the bullet are sub-items. They get the bullet again plus a
             // dot so they sit one level deeper. "  §8▸ §rX" becomes "  §8▸ §r   §8· §rX".
             Notifier.say(Notifier.Kind.ALERT, "  §8▸ §r   §8· §r"
                + line.substring("  §8▸ §r".length()));
             continue;
          }
          /// keep any leading format codes, replace only the icon itself
          Notifier.say(Notifier.Kind.ALERT, "  §8▸ §r" + ICON.matcher(line).replaceFirst("$1"));
       }
    }

    /** Warns about teams whose average FKDR reaches the danger threshold. */
    private void dangerousTeams() {
       if (!config.dangerTeams || !flags.allowed("local_alerts")) return;
       /// only team games have stacked teams
       if (!teamGame()) return;
       // Stays '\0' when you are not in the tab; that value is passed to DangerousTeams.find as
       // your colour.
       char mine = '\0';
       List<DangerousTeams.Member> members = new ArrayList<>();
       for (LobbyPlayer p : lobby.players()) {
          if (p.self) mine = p.teamColor;
          PlayerResult r = stats.result(p.uuid);
          /// players without stats go in with no FKDR
          members.add(new DangerousTeams.Member(p.name, p.teamColor,
             (r != null && r.isOk()) ? r.stats.fkdr : null));
       }
       for (DangerousTeams.Team t : DangerousTeams.find(members, mine, config.dangerFkdr)) {
          // Stacked style writes a header and one indented line per top player; otherwise
          // everything goes on one line.
          if (config.alertStacked) {
             startLine("§c⚠ " + I18n.t("alert.danger") + " §" + t.color + "■■ §7"
                + I18n.t("party.avg") + " FKDR §c" + String.format(Locale.ROOT, "%.2f", t.averageFkdr));
             for (String s : t.top) {
                // Each top entry is split at its last space, with the name before it and the FKDR
                // after. "Steve 4.20" gives Steve and 4.20.
                int sp = s.lastIndexOf(' ');
                startLine("  §8▸ §r§f" + s.substring(0, sp) + " §7FKDR §f" + s.substring(sp + 1));
             }
             continue;
          }
          StringBuilder top = new StringBuilder();
          for (String s : t.top) {
             int sp = s.lastIndexOf(' ');
             top.append(top.length() == 0 ? "" : "§7, ").append("§f").append(s, 0, sp)
                .append(" §7").append(s.substring(sp + 1));
          }
          startLine("§c⚠ " + I18n.t("alert.danger") + " §" + t.color + "■■ §7"
             + I18n.t("party.avg") + " FKDR §c"
             + String.format(Locale.ROOT, "%.2f", t.averageFkdr) + "§7: " + top);
       }
    }

    /** Passes the event to the death recap, then announces your final kills with the victim's stats. */
    void killFeed(ChatEvent event) {
       deathRecap(event);
       if (!config.killFeed || !(event instanceof ChatEvent.Kill k)
          || !inBedWarsOrRanked()) return;
       // Only your own final kills are announced, and only for the first tab player with the
       // victim's name.
       if (!k.finalKill || k.killer == null || !k.killer.equalsIgnoreCase(lobby.selfName())) return;
       for (LobbyPlayer p : lobby.players()) {
          if (!p.name.equalsIgnoreCase(k.victim)) continue;
          PlayerResult r = stats.result(p.uuid);
           RbwStats elo = ranked() ? rbw.apply(p.name) : null;
          // The order is ELO, then "?" in ranked without ELO, then Bedwars stats, then unknown.
          String what = elo != null ? "§7" + elo.rank + " §f" + elo.elo + " ELO"
              : ranked() ? "§8?"
              : (r != null && r.isOk()) ? "§7" + r.stats.star + "✫ §7FKDR §"
                 + StatColors.fkdr(r.stats.fkdr)
                 + String.format(Locale.ROOT, "%.2f", r.stats.fkdr)
                 + " §7WLR §f" + String.format(Locale.ROOT, "%.2f", r.stats.wlr)
              : "§8" + I18n.t("killfeed.unknown");
          Notifier.say(Notifier.Kind.INFO, "§6⚔ " + I18n.t("killfeed.final") + " §f" + p.name + " " + what);
          return;
       }
    }

    /** When you are killed, asks for the killer's stats and queues the death recap. */
    private void deathRecap(ChatEvent event) {
       if (!(event instanceof ChatEvent.Kill k) || !inBedWarsOrRanked()) return;
       // The recap needs a known killer and you as the victim.
       if (k.killer == null || !k.victim.equalsIgnoreCase(lobby.selfName())) return;
       // Kept with the recap off too: the pin key pins the last killer.
       lastKiller = k.killer;
       if (!config.deathRecap) return;
       /// ask for the killer's stats when they are missing
       for (LobbyPlayer p : lobby.players()) {
          if (!p.name.equalsIgnoreCase(k.killer)) continue;
          PlayerResult r = stats.result(p.uuid);
          // Stats are requested only when they are missing or failed, so cached results are not
          // fetched again.
          if (r == null || !r.isOk()) stats.request(Collections.singletonList(p));
       }
       // A newer death replaces any recap still pending, and the clock restarts from this kill.
       pendingDeath = k;
       pendingDeathAt = System.currentTimeMillis();
       tickDeathRecap(); /// try immediately: cached stats are already there
    }

    /** The name of whoever killed you last. */
    private String lastKiller;

    String lastKiller() {
       return lastKiller;
    }

    /** True in ranked games. */
    private boolean ranked() {
       return lobby.mode() == GameMode.RANKED;
    }

    /** True in Bedwars or ranked. */
    private boolean inBedWarsOrRanked() {
       return lobby.inBedwars() || ranked();
    }

    /** With party sync on, only one Lookout user in the party sends the party alert; every
     *  one of them picks the same sender from the sorted lobby names. */
    private boolean partyAlertIsMine() {
       // With party sync off every member sends the party alert.
       if (!config.partySync) return true;
       List<String> lookoutUsers = new ArrayList<>();
       lookoutUsers.add(lobby.selfName());
       for (LobbyPlayer p : lobby.players()) {
          if (!p.self && p.partyMember && lookoutUser.test(p.uuid)) lookoutUsers.add(p.name);
       }
       // With no other Lookout user in the party this client always sends, so a lookup that
       // matches nobody leaves every member sending their own copy.
       if (lookoutUsers.size() <= 1) return true; /// alone: nobody to double with
       // Each member must see the candidates in the same order, or the shared index would point at
       // different people on different clients.
       Collections.sort(lookoutUsers, String.CASE_INSENSITIVE_ORDER);
       /// the deciding key is the game itself, not the party
       List<String> lobbyNames = new ArrayList<>();
       // Names are lower-cased and sorted so the key does not depend on tab order or on how a
       // client spells the case.
       for (LobbyPlayer p : lobby.players()) lobbyNames.add(p.name.toLowerCase(Locale.ROOT));
       Collections.sort(lobbyNames);
       // String.hashCode is fixed by the Java spec, so every client builds the same key from the
       // same names and picks the same sender. floorMod keeps the index in range even for a
       // negative hash: a hash of -7 with two users gives 1, where -7 % 2 would give -1.
       int pick = Math.floorMod(String.join(",", lobbyNames).hashCode(), lookoutUsers.size());
       return lookoutUsers.get(pick).equalsIgnoreCase(lobby.selfName());
    }

    private Predicate<UUID> lookoutUser = u -> false;

    /** Teaches the party alert which party members run Lookout. */
    void useLookoutUsers(Predicate<UUID> isUser) {
       lookoutUser = isUser;
    }

    /** Human name for a cheat id; ids without a known name show up as they are. */
    private static String cheatName(String id) {
       switch (id) {
          case "killaura": return "KillAura";
          case "reach": return "Reach";
          case "velocity": return "Anti-knockback";
          case "scaffold": return "Scaffold";
          case "speed": return "Speed / Fly";
          case "autoblock": return "AutoBlock";
          case "noslow": return "NoSlow";
          default: return id;
       }
    }

    private boolean friend(LobbyPlayer p) {
       PersonalTags.Tag own = tab.personalTag(p);
       return own != null && own.kind == PersonalTags.Kind.FRIEND;
    }

    private GameAlert.Include chatInclude() {
       return new GameAlert.Include(config.chatThreats, config.chatNicks,
          config.chatRepeats && config.sniperHints,
          config.chatTeammates, config.chatFlags, config.chatSummary);
    }

    /**
     * Writes who you just played against into the encounter history and saves it.
     * Nicks are keyed by their lower-case name.
     */
    private void record(List<LobbyPlayer> opponents, long now) {
       List<String> keys = new ArrayList<>();
       for (LobbyPlayer p : opponents) keys.add(key(p));
       encounters.recordGame(keys, now);
       try {
          encounters.save(encountersFile);
       } catch (IOException e) {
          // A failed save is only logged; this game stays in the history held in memory.
          System.err.println("[Lookout] could not save encounters: " + e);
       }
    }

    /** Same-day games against one opponent; zero with repeats off. */
    private int gamesToday(LobbyPlayer p) {
       // With sniper hints off the count is zero and games are never recorded.
       return config.sniperHints
          ? encounters.gamesToday(key(p), System.currentTimeMillis()) : 0;
    }

    /// encounter key: the UUID, or the name for nicks
    private String key(LobbyPlayer p) {
       boolean nicked = tab.nickVerdict(p) == NickDetector.Verdict.NICKED;
       // The "nick:" prefix keeps name keys apart from UUID keys.
       return nicked ? "nick:" + p.name.toLowerCase(Locale.ROOT) : p.uuid.toString();
    }

    private static void send(String message) {
       ave mc = ave.A();
       // Nothing is sent while mc.h is null.
       if (mc.h != null) mc.h.e(message);
    }

    private Function<String, RbwStats> rbw = name -> null;

    /** Sets the ranked stats lookup by name. */
    void useRbw(Function<String, RbwStats> lookup) {
       this.rbw = lookup;
    }

    private RankedHistory history = RankedHistory.empty();

    /** Sets the ranked history of past games. */
    void useHistory(RankedHistory h) {
       this.history = h;
    }

    /** Compares your team's average ELO with the enemies' and estimates the swing on a win and a loss. */
    private String eloStakeLine() {
      char mine = '\0';
      for (LobbyPlayer p : lobby.players()) if (p.self) mine = p.teamColor;
       if (mine == '\0') return null;
       long mineSum = 0; long enemySum = 0;
       int mineN = 0; int enemyN = 0;
       for (LobbyPlayer p : lobby.players()) {
          if (p.spectator || p.teamColor == '\0') continue;
          RbwStats s = rbw.apply(p.name);
          // Players with no ELO or a non-positive ELO are left out of both averages. Spectators
          // and players without a team colour are skipped as well.
          if (s == null || s.elo <= 0) continue;
          if (p.teamColor == mine) { mineSum += s.elo; mineN++; }
          else { enemySum += s.elo; enemyN++; }
       }
       // Both sides need at least one known ELO. Your team at 1200 and 1000 averages 1100.
       if (mineN == 0 || enemyN == 0) return null;
       /// your own recent ELO changes feed the estimate
       List<Integer> recent = new ArrayList<>();
       RbwStats me = rbw.apply(lobby.selfName());
       // Your recent ELO changes can be empty; EloStake gets the list as it is.
       if (me != null && me.recentGames != null) for (RbwStats.Game g : me.recentGames) recent.add(g.eloDiff);
       EloStake st = EloStake.of((double) mineSum / mineN, (double) enemySum / enemyN, recent);
       return "§f" + I18n.t("stake.title") + " §a+" + st.win + " §7" + I18n.t("stake.win")
          + " §8· §c−" + st.loss + " §7" + I18n.t("stake.loss")
          + " §8· §f" + st.chance + "% §7" + I18n.t("stake.chance");
    }

    /** The players you met before, most met first, with your record with or against them. */
    private String metBeforeLine() {
       char mine = '\0';
       for (LobbyPlayer p : lobby.players()) if (p.self) mine = p.teamColor;
       /// remember by name who is on your team
       List<RankedHistory.Entry> met = new ArrayList<>();
       Map<String, Boolean> mate = new HashMap<>();
       for (LobbyPlayer p : lobby.players()) {
          if (p.self) continue;
          RankedHistory.Entry e = history.get(p.name);
          if (e != null && e.met() != 0) {
             met.add(e);
             mate.put(e.name.toLowerCase(Locale.ROOT), mine != '\0' && p.teamColor == mine);
          }
       }
       if (met.isEmpty()) return null;
       // Most-met first; only the first four are shown.
       met.sort((a, b) -> Integer.compare(b.met(), a.met()));
       StringBuilder line = new StringBuilder("§f" + I18n.t("met.title"));
       for (int i = 0; i < Math.min(4, met.size()); i++) {
          RankedHistory.Entry e = met.get(i);
          // A name missing from the map reads as an opponent.
          boolean withThem = Boolean.TRUE.equals(mate.get(e.name.toLowerCase(Locale.ROOT)));
          line.append(i == 0 ? " " : " §8· ").append("§f").append(e.name).append(' ');
          if (withThem) line.append("§7").append(e.withWins).append('–').append(e.withLosses)
             .append(' ').append(I18n.t("met.with"));
          else {
             int w = e.vsWins; int l = e.vsLosses;
             // Green for a winning record against them, red for a losing one, grey for even.
             line.append(w > l ? "§a" : w < l ? "§c" : "§7").append(w).append('–').append(l)
                .append(" §7").append(I18n.t("met.against"));
          }
          if (withThem && e.usualRole() > 0) line.append("§8, §7")
             .append(I18n.t("met.usual", e.usualRole()));
       }
       return line.toString();
    }

    /** What each role buys first, with the teammates who took that role. */
    private List<String> buyPlanLines() {
       char mine = '\0';
       for (LobbyPlayer p : lobby.players()) if (p.self) mine = p.teamColor;
       List<String> out = new ArrayList<>();
       out.add("§e♦ " + I18n.t("buy.toggle"));
       for (int n = 1; n <= 4; n++) {
          String kit = config.roleKit(n);
          if (kit.isEmpty()) continue;
          StringBuilder who = new StringBuilder();
          for (LobbyPlayer p : lobby.players()) {
             if (mine == '\0' || p.teamColor != mine || role.apply(p.name) != n) continue;
             who.append(" §8· §").append(mine).append(p.name);
          }
          out.add("  §8▸ §r§7" + I18n.t("buy.kit", n) + ": §f" + kit + who);
       }
       return out;
    }

    private Function<String, Integer> role = name -> 0;

    /** Sets the lookup of the role each teammate took. */
    void useRoles(Function<String, Integer> roles) {
       this.role = roles;
    }

    private Function<String, Integer> community = name -> 0;

    /** Sets the lookup of community cheat reports per name. */
    void useCommunity(Function<String, Integer> counts) {
       this.community = counts;
    }

    /** A smurf: a low star with an FKDR at or above the smurf threshold; never in ranked. */
    boolean smurf(BedwarsStats s) {
       if (ranked()) return false;
       // Star 0 means unknown and never counts. The star bound is exclusive and the FKDR bound
       // inclusive: with 100 and 5.0, a 40-star at 5.0 counts and a 100-star does not.
       return s != null && s.star > 0 && s.star < config.smurfStar && s.fkdr >= config.smurfFkdr;
    }

    /** What to show in the tab after the star: a community cheat report count first, then a smurf hint. */
    String tabExtra(LobbyPlayer p) {
       // Three or more community reports come before a smurf hint.
       if (config.communityHint && community.apply(p.name) >= 3) return "§6⚑" + community.apply(p.name);
       if (config.smurfHint && nickVerdictOk(p)) {
          PlayerResult r = stats.result(p.uuid);
          if (r != null && r.isOk() && smurf(r.stats)) return "§d" + I18n.t("smurf.tab");
       }
       return "";
    }

    private boolean nickVerdictOk(LobbyPlayer p) {
       return tab.nickVerdict(p) != NickDetector.Verdict.NICKED; // a nick never reads as a smurf
    }

    /** The tag to show for a player, in priority order; null when there is none. */
    String tagFor(LobbyPlayer p) {
       // Priority: personal tag, verified cheat, Urchin tag, nick, community reports, smurf.
       // Unlike the game alert, a nick gets its own tag here.
       PersonalTags.Tag own = tab.personalTag(p);
       if (own != null) return I18n.t("tag." + own.kind.name());
       /// a verified cheat leads the shared tags
       String verified = flags.verifiedCheat(p.name);
       if (verified != null) return I18n.t("verified.tag");
       UrchinTag tag = UrchinTag.strongestTag(tab.urchinTags(p));
       if (tag != null) return tag.kind.label();
       if (tab.nickVerdict(p) == NickDetector.Verdict.NICKED) return "NICK";
       if (config.communityHint && community.apply(p.name) >= 3) return I18n.t("community.tag");
       PlayerResult r = stats.result(p.uuid);
       if (config.smurfHint && r != null && r.isOk() && smurf(r.stats)) return I18n.t("smurf.tab");
       return null;
    }

    /** The start line listing your teammates with their stats or ELO; empty without a team colour. */
    List<String> teammateLines() {
       List<String> out = new ArrayList<>();
       char mine = '\0';
       for (LobbyPlayer p : lobby.players()) if (p.self) mine = p.teamColor;
       if (mine == '\0') return out;
       StringBuilder line = new StringBuilder();
       for (LobbyPlayer p : lobby.players()) {
          // Mates are tab players with your colour; you are left out.
          if (p.self || p.teamColor != mine) continue;
          PlayerResult r = stats.result(p.uuid);
          RbwStats elo = ranked() ? rbw.apply(p.name) : null;
          String what = elo != null ? "§7" + elo.rank + " §f" + elo.elo
             : (ranked() || r == null || !r.isOk()) ? "§8?"
                : "§7" + r.stats.star + "✫ §" + StatColors.fkdr(r.stats.fkdr)
                   + String.format(Locale.ROOT, "%.2f", r.stats.fkdr);
          line.append(line.length() == 0 ? "" : " §8· ")
             .append("§").append(mine).append(p.name).append(" ").append(what);
       }
       // Without a teammate in the tab no line is added.
       if (line.length() > 0)
          out.add("§" + mine + "♦ " + I18n.t("team.mates") + " " + line);
       return out;
    }

    /** The kill event waiting for the killer's stats. */
    private ChatEvent.Kill pendingDeath;
    private long pendingDeathAt;

    /**
     * Reports the pending death once the killer's stats or nick verdict are known,
     * or after three seconds says they are still loading; called every tick and
     * right after the kill.
     */
    void tickDeathRecap() {
       ChatEvent.Kill k = pendingDeath;
       if (k == null) return;
       // After 3000 ms the recap goes out without stats instead of waiting any longer.
       boolean late = System.currentTimeMillis() - pendingDeathAt > 3000L;
       String what = null;
       LobbyPlayer killer = null;
       for (LobbyPlayer p : lobby.players()) {
          if (p.name.equalsIgnoreCase(k.killer)) killer = p;
       }
       PlayerResult r = killer == null ? null : stats.result(killer.uuid);
       // The ELO is looked up by the killer's name, so it can arrive even when the killer is not
       // in the tab.
       RbwStats elo = ranked() ? rbw.apply(k.killer) : null;
       if (elo != null)
          what = "§7" + elo.rank + " §f" + elo.elo + " ELO";
       else if (!ranked() && r != null && r.isOk())
          what = "§7" + r.stats.star + "✫ §7FKDR §" + StatColors.fkdr(r.stats.fkdr)
             + String.format(Locale.ROOT, "%.2f", r.stats.fkdr)
             + " §7WLR §f" + String.format(Locale.ROOT, "%.2f", r.stats.wlr);
       else if (killer != null && tab.nickVerdict(killer) == NickDetector.Verdict.NICKED)
          what = "§c" + I18n.t("death.nicked");
       else if (late) {
          /// stats did not arrive in time: report without them
          what = "§8" + I18n.t(
              r != null && "rate_limited".equals(r.reason)
                  ? "death.busy" : "death.loading");
          GameLog.line("death recap without stats: " + (killer == null ? "killer not in tab"
              : (r == null ? "no answer yet" : "unavailable " + r.reason)));
       }
       // Nothing to say yet: the kill stays pending and the next tick tries again.
       if (what == null) return;
       // Cleared before the report so each death is reported once.
       pendingDeath = null;
       StringBuilder flagged = new StringBuilder();
       for (String check : GameFlagger.memory().checks(k.killer, System.currentTimeMillis()))
          flagged.append(flagged.length() == 0 ? "" : ", ").append(I18n.t("flagger.short." + check));
       Notifier.say(Notifier.Kind.INFO, "§c☠ " + I18n.t(k.finalKill ? "death.final_by" : "death.by")
          + " §f" + k.killer + " " + what
          + (flagged.length() > 0 ? " §6⚑ " + flagged : ""));
    }

    /** The rush order line: up to three teams from the rush planner, with their average and bed state. */
    List<String> rushLines() {
       List<String> out = new ArrayList<>();
       char mine = '\0';
       List<RushPlanner.Player> players = new ArrayList<>();
       bdb world = ave.A().f;
       wn self = ave.A().h;
       double[] me = self == null ? null : new double[]{self.s, self.u};
       for (LobbyPlayer p : lobby.players()) {
          if (p.self) mine = p.teamColor;
          /// the position of players loaded in the world; null when not loaded
          wn seen = world == null ? null : world.a(p.name);
          double[] at = seen == null ? null : new double[]{seen.s, seen.u};
          PlayerResult r = stats.result(p.uuid);
          if (ranked()) {
             /// ranked compares teams by ELO instead of FKDR
             RbwStats elo = rbw.apply(p.name);
             // In ranked the value passed is ELO, and it is null without a lookup result.
             players.add(new RushPlanner.Player(p.teamColor, elo == null ? null : (double) elo.elo, at));
             continue;
          }
          players.add(new RushPlanner.Player(p.teamColor,
             (r != null && r.isOk()) ? r.stats.fkdr : null, at));
       }
       Set<Character> down = new HashSet<>();
       List<String> plain = new ArrayList<>();
       for (String l : lobby.sidebar()) plain.add(a.a(l));
       for (BedStatus.Team t : BedStatus.read(plain)) {
          // Any team whose state is not BED counts as having no bed.
          if (t.state != BedStatus.State.BED) down.add(t.color);
       }
       /// nothing to order with fewer than two teams
       List<RushPlanner.Team> order = RushPlanner.plan(players, mine, down, me);
       // With fewer than two teams there is no order to show.
       if (order.size() < 2) return out;

       StringBuilder line = new StringBuilder("§e➜ " + I18n.t("rush.order") + " ");
       for (int i = 0; i < Math.min(3, order.size()); i++) {
          RushPlanner.Team t = order.get(i);
          String name = BedStatus.nameOf(t.color);
          // In ranked the average holds ELO and is rounded; a negative average shows "?".
          line.append(i == 0 ? "" : " §8› ").append("§").append(t.color)
             .append(name == null ? "?" : I18n.t("team." + name.toLowerCase(Locale.ROOT))).append(" §7")
             .append(t.average < 0 ? "?"
                : ranked() ? Math.round(t.average) + " ELO"
                : String.format(Locale.ROOT, "%.2f", t.average))
             .append(t.bed ? "" : " §8(" + I18n.t("rush.no_bed") + ")");
       }
       out.add(line.toString());
       return out;
    }
}
