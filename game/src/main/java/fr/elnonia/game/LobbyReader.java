package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.Locraw;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.net.SharedPings;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.RankOrder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import unnamed.adp;
import unnamed.auk;
import unnamed.aul;
import unnamed.aum;
import unnamed.auo;
import unnamed.ave;
import unnamed.bcy;
import unnamed.bdc;
import unnamed.bde;
import unnamed.wn;
import unnamed.yj;
import unnamed.zx;

/**
 * Reads the tab list and the sidebar into lobby players and the current game mode.
 */
final class LobbyReader {
	private static final adp.a SPECTATOR = adp.a.e;

	private static final int LIST_SLOT = 0; // tab list
	private static final int SIDEBAR_SLOT = 1;

	private List<LobbyPlayer> players = Collections.emptyList();
	private Map<UUID, bdc> infos = Collections.emptyMap();
	private GameMode mode;
	private String duelKind;
	private List<String> sidebarLines = Collections.emptyList();
	private String sidebarTitle = "";
	private GameMode locrawMode;
	private String locrawModeKey = "";
	private String locraw = "";

	/** The sidebar lines, stripped of codes. */
	List<String> sidebar() {
		return sidebarLines;
	}

	/** The last sidebar title, stripped of codes. */
	String sidebarTitle() {
		return sidebarTitle;
	}

	/** The last locraw answer, blank until one came. */
	String locraw() {
		return locraw;
	}

	/** locraw's own key for the mode. */
	String modeKey() {
		return locrawModeKey;
	}

	private String server = "";
	private boolean rankedNetwork;
	private GameMode lastMode;
	private GameMode ownMode;

	/** The server locraw named, blank until it has answered. */
	String server() {
		return server;
	}

	/** Takes what locraw answered. */
	void useLocraw(Locraw where) {
		// A null server is stored as blank, so server() never returns null.
		server = where.server == null ? "" : where.server;
		locrawMode = where.game();
		locrawModeKey = where.mode;
		locraw = where.toString();
	}

	/** The world changed, so the last game's tally is void. */
	void worldChanged() {
		locrawMode = null;
		locrawModeKey = "";
		locraw = "";
		// With no team seen yet, the chat team lists survive the world change, so a list announced
		// before the swap into the game is kept for it.
		if (!gameTeams.isEmpty()) { // the chat team lists belonged to the game that was seen
			pregameMine.clear();
			pregameTheirs.clear();
		}
		gameTeams.clear();
		lastHealth.clear();
		replayNicks.clear();
	}

	private final Map<String, char[]> gameTeams = new HashMap<>();

	private final PartyTracker party;

	/** The mode read off the sidebar or locraw, before ranked and carry-over adjust it. */
	GameMode ownMode() {
		return ownMode;
	}

	/** Whether any game team has been seen since the last world change. */
	boolean teamsSeen() {
		return !gameTeams.isEmpty();
	}

	LobbyReader(PartyTracker party) {
		this.party = party;
	}

	/**
	 * Reads the tab players and the sidebar mode.
	 */
	void refresh() {
		ave mc = ave.A();
		bcy net = mc.u();
		if (mc.f == null || mc.h == null || net == null) {
			players = Collections.emptyList();
			infos = Collections.emptyMap();
			mode = null;
			// A missing player or connection with a world still loaded keeps the ranked flag, last
			// mode and team memory; only a missing world resets them.
			if (mc.f == null) { // no world: forget the teams
				rankedNetwork = false;
				lastMode = null;
				ownMode = null;
				gameTeams.clear();
				pregameMine.clear();
				pregameTheirs.clear();
			}
			return;
		}

		auo scoreboard = mc.f.Z();
		auk sidebar = scoreboard.a(SIDEBAR_SLOT);
		List<String> lines = sidebar == null ? Collections.<String>emptyList() : sidebarLines(scoreboard, sidebar);
		this.sidebarTitle = sidebar == null ? "" : ChatText.strip(sidebar.d());
		final GameMode fromSidebar = sidebar == null ? null : GameMode.fromSidebar(this.sidebarTitle, lines);
		// locraw's mode only when the sidebar names none
		mode = fromSidebar != null ? fromSidebar : locrawMode;
		bde server = mc.D();

		// the mode as read, before ranked and carry-over
		ownMode = mode;

		// Once a ranked server or mode is seen, every mode counts as ranked until
		// the world is gone.
		if ((server != null && GameMode.rankedServer(server.b)) || mode == GameMode.RANKED) {
			rankedNetwork = true;
		}
		if (rankedNetwork) {
			mode = GameMode.RANKED;
		}

		// Carry the last mode across the swap to a lobby, where the sidebar that
		// named it is gone.
		if (mode == null) {
			mode = lastMode;
		} else {
			lastMode = mode;
		}

		// The Duels kind is only read when the adjusted mode is DUELS, so on a ranked network it
		// is always null.
		duelKind = mode == GameMode.DUELS ? GameMode.duelKind(lines) : null;
		sidebarLines = lines;

		auk healthObjective = scoreboard.a(LIST_SLOT);
		auk belowName = scoreboard.a(BELOW_NAME_SLOT);
		UUID self = mc.h.aK();
		List<LobbyPlayer> read = new ArrayList<>();
		Map<UUID, bdc> byUuid = new HashMap<>();
		final Set<UUID> hidden = new HashSet<>();

		// Both tests must agree: the tab entry and the sidebar wording.
		replay = isReplay(net) && sidebarSaysReplay(sidebarTitle, lines);
		if (replay) {
			players = Collections.unmodifiableList(withParty(withTeammates(
					replayPlayers(mc, scoreboard, healthObjective)), party));
			// In a replay the uuid map is left empty, so info() finds nothing.
			infos = byUuid;
			return; // a replay reads its players from the world
		}
		for (bdc info : net.d()) {
			UUID uuid = info.a().getId();
			String name = info.a().getName();
			if (uuid == null || name == null || NickDetector.isNpc(uuid) || !ChatText.isPlayerName(name)
					|| name.toLowerCase(Locale.ROOT).startsWith("zzhdr") || (hideNpcs && looksLikeNpc(name)))
				continue;

			aul team = scoreboard.h(name);
			String prefix = withoutScrambled(team == null ? "" : team.e());
			// On a ranked server, a white entry with no prefix or suffix that was never
			// seen on a game team is a decoration, not a player.
			if (hideNpcs && rankedNetwork && !uuid.equals(self)
					&& whiteNoPrefix(team, prefix) && !this.gameTeams.containsKey(name.toLowerCase(Locale.ROOT)))
				continue;
			char color = teamColor(prefix);
			String key = name.toLowerCase(Locale.ROOT);
			String shownName = info.k() == null ? "" : info.k().d();
			if (scrambledName(shownName, name))
				hidden.add(uuid);
			// A live player updates the team remembered for them; a spectator only
			// sets it when none was seen yet.
			boolean spectating = info.b() == SPECTATOR;
			// The key is the lower-case name. A spectator never overwrites a team already
			// remembered, so dying keeps the team seen while alive.
			if (color != 'f' || RankOrder.isTeamPrefix(prefix)) { // white and plain: nothing
																	// to learn from it
				char letter = letterOf(prefix, color);
				if (!spectating)
					this.gameTeams.put(key, new char[] { color, letter });
				else if (!this.gameTeams.containsKey(key))
					this.gameTeams.put(key, new char[] { color, letter });
			}
			// Fall back on the remembered team when the prefix no longer shows one.
			char[] had = this.gameTeams.get(key);
			// The remembered team replaces the prefix with a grey one carrying the old letter
			// while keeping the old colour. For example {'c', 'R'} gives colour 'c' and prefix
			// "§7§lR §7".
			if (had != null && (spectating || !RankOrder.isTeamPrefix(prefix))) {
				color = had[0];
				prefix = "§7§l" + had[1] + " §7";
			}
			// Our own ping from our own measure when there is one.
			int ping = uuid.equals(self) && SelfPing.ms() > 0 ? SelfPing.ms()
					: SharedPings.shown(uuid, info.c(), System.currentTimeMillis());
			read.add(new LobbyPlayer(uuid, name, color, prefix, ping, uuid.equals(self), false,
					steadyHealth(key, health(mc, scoreboard, healthObjective, belowName, name))));
			byUuid.put(uuid, info);
		}
		players = Collections.unmodifiableList(withParty(withTeammates(withPregameTeams(read)), party));
		infos = byUuid;
		anonymous = hidden;
	}

	// Players whose shown name is scrambled and hides their name; refreshed with
	// players.
	private Set<UUID> anonymous = Collections.emptySet();

	/** Whether their name is hidden this game. */
	boolean anonymous(UUID uuid) {
		return anonymous.contains(uuid);
	}

	// Team lists announced in chat before the game: ours and the enemy's.
	private final Set<String> pregameMine = new HashSet<>();
	private final Set<String> pregameTheirs = new HashSet<>();

	/**
	 * Our team from the chat list, as a sorted copy.
	 */
	Set<String> pregameMine() {
		return new TreeSet<String>(pregameMine);
	}

	/**
	 * Reads a chat line naming a team. True when it was one.
	 */
	boolean pregameTeamLine(final String plain) {
		final String t = plain == null ? "" : plain.trim();
		// Each announcement replaces the whole list for its side. Only text after the first colon
		// is split on commas, and entries that are not player names are dropped.
		final Set<String> into = t.startsWith("Your Team:") ? pregameMine
				: t.startsWith("Enemy Team:") ? pregameTheirs : null;
		if (into == null)
			return false;
		into.clear();
		for (final String n : t.substring(t.indexOf(':') + 1).split(",")) {
			final String name = n.trim();
			if (ChatText.isPlayerName(name))
				into.add(name.toLowerCase(Locale.ROOT));
		}
		return true;
	}

	/**
	 * Colours players the scoreboard left white from the chat team lists: ours
	 * green, theirs red.
	 */
	private List<LobbyPlayer> withPregameTeams(final List<LobbyPlayer> read) {
		if (pregameMine.isEmpty() && pregameTheirs.isEmpty())
			return read;
		final List<LobbyPlayer> out = new ArrayList<>(read.size());
		for (LobbyPlayer p : read) {
			final String k = p.name.toLowerCase(Locale.ROOT);
			final boolean mine = pregameMine.contains(k);
			final boolean theirs = pregameTheirs.contains(k);
			// Only players the scoreboard left white are recoloured; a scoreboard team colour
			// always wins over the chat lists.
			if ((!mine && !theirs) || p.teamColor != 'f') {
				out.add(p);
				continue;
			}
			final char c = mine ? 'a' : 'c';
			final String rank = ChatText.strip(p.prefix == null ? "" : p.prefix).trim();
			// The rank text is kept in grey between the letter and the name. For example ours with
			// rank "MVP" gives "§a§lG §a§7MVP §a".
			out.add(new LobbyPlayer(p.uuid, p.name, c,
					"§" + c + "§l" + (mine ? "G" : "R") + " §" + c + (rank.isEmpty() ? "" : "§7" + rank + " §" + c), p.pingMs,
					p.self, p.partyMember, p.health, p.spectator));
		}
		return out;
	}

	// Names shaped like NPC names.
	static volatile boolean hideNpcs = true;
	private static final Pattern NPC_NAME = Pattern
			.compile("(?i)^npc[_-]?[0-9a-f]{4,12}$|^cit-[0-9a-f]+$");

	/**
	 * True when the entry is white with neither prefix nor suffix.
	 */
	private static boolean whiteNoPrefix(aul team, String prefix) {
		// A prefix made only of codes still counts as empty here; the colour scan below decides
		// whether it is white.
		if (!ChatText.strip(prefix == null ? "" : prefix).trim().isEmpty())
			return false;
		// The colour in effect is the last code in the prefix, so scan backwards for it.
		char c = 'f';
		String p = prefix == null ? "" : prefix;
		// The scan starts at length - 2 so that i + 1 is always a valid index. Codes are matched
		// in either case here.
		for (int i = p.length() - 2; i >= 0; i--)
			if (p.charAt(i) == '§' && "0123456789abcdef".indexOf(Character.toLowerCase(p.charAt(i + 1))) >= 0) {
				c = Character.toLowerCase(p.charAt(i + 1));
				break;
			}
		if (team != null) {
			String suffix = team.f();
			if (suffix != null && !ChatText.strip(suffix).trim().isEmpty())
				return false;
		}
		return c == 'f' || c == 0; // white, or unstyled
	}

	static boolean looksLikeNpc(String name) {
		return name != null && NPC_NAME.matcher(name).matches();
	}

	// Uuids learned for names, by lower-case name.
	private final Map<String, UUID> resolved = new ConcurrentHashMap<>();

	boolean inReplay() {
		return replay;
	}

	/** Remembers the uuid found for a name. */
	void resolve(String name, UUID uuid) {
		if (name != null && uuid != null)
			resolved.put(name.toLowerCase(Locale.ROOT), uuid);
	}

	boolean isResolved(String name) {
		return resolved.containsKey(name.toLowerCase(Locale.ROOT));
	}

	/** Whether the sidebar title or a line speaks of a replay or a game id. */
	static boolean sidebarSaysReplay(String title, List<String> lines) {
		if (title != null && title.toUpperCase(Locale.ROOT).contains("REPLAY"))
			return true;
		for (String line : lines) {
			String l = line.toUpperCase(Locale.ROOT);
			if (l.contains("REPLAY") || l.startsWith("GAME ID"))
				return true;
		}
		return false;
	}

	/** Whether a zzhdr entry sits in the tab. */
	private static boolean isReplay(bcy net) {
		for (bdc info : net.d()) {
			String name = info.a().getName();
			if (name != null && name.toLowerCase(Locale.ROOT).startsWith("zzhdr"))
				return true;
		}
		return false;
	}

	/**
	 * The players of a replay, read from the loaded world: one entity per name, the
	 * best scored, coloured by team, display name or armour; then the other tab
	 * players as spectators.
	 */
	private List<LobbyPlayer> replayPlayers(ave mc, auo scoreboard, auk healthObjective) {
		Map<String, wn> best = new LinkedHashMap<>();
		Map<String, String> names = new HashMap<>();
		String viewer = mc.h.e_();
		for (wn p : mc.f.j) {
			if (p == mc.h)
				continue;
			String name = replayName(p);
			if (name == null || name.toLowerCase(Locale.ROOT).startsWith("zzhdr"))
				continue;
			boolean onTeam = scoreboard.h(name) != null;
			// The viewer's own entity is skipped unless it stands on a scoreboard team.
			if (!onTeam && name.equalsIgnoreCase(viewer))
				continue;
			String key = name.toLowerCase(Locale.ROOT);
			wn had = best.get(key);
			// On a tied score the first entity seen is kept. The LinkedHashMap keeps first-seen
			// order for the rows built below.
			if (had != null && score(had) >= score(p))
				continue;
			best.put(key, p);
			names.put(key, name);
		}
		List<LobbyPlayer> read = new ArrayList<>();
		for (Map.Entry<String, wn> e : best.entrySet()) {
			wn p = e.getValue();
			String name = names.get(e.getKey());
			UUID uuid = resolved.get(e.getKey());
			if (uuid == null)
				uuid = placeholder(name);
			aul team = scoreboard.h(name);
			String prefix = team == null ? "" : team.e();
			// The colour fallbacks run in order: prefix, team name, shown name, then armour. Each
			// later one is tried only while the colour is still white.
			char color = teamColor(prefix);
			if (color == 'f' && team != null)
				color = colorOfTeamName(team.b());
			if (color == 'f')
				color = colorOfDisplayName(p);
			if (color == 'f')
				color = colorOfArmour(p);
			int health = health(scoreboard, healthObjective, name);
			if (health == -1)
				health = (int) Math.ceil(p.bn());
			// A replay player with a colour but no visible prefix gets a built one, for example
			// 'c' gives "§c§lR §c".
			if (ChatText.strip(prefix).trim().isEmpty() && color != 'f')
				prefix = "§" + color + "§l" + teamLetter(color) + " §" + color;
			read.add(new LobbyPlayer(uuid, name, color, prefix, 0, false, false, health));
		}
		bcy net = mc.u();
		if (net != null) {
			for (bdc info : net.d()) {
				String n = info.a().getName();
				if (n == null || !ChatText.isPlayerName(n) || n.toLowerCase(Locale.ROOT).startsWith("zzhdr"))
					continue;
				// The viewer always gets a spectator row, even when already listed as a player
				// above.
				boolean you = n.equalsIgnoreCase(viewer);
				if (!you && best.containsKey(n.toLowerCase(Locale.ROOT)))
					continue;
				UUID id = info.a().getId();
				if (id == null || NickDetector.isNpc(id))
					continue;
				// A different seed from placeholder, so a spectator row never shares an id with a
				// replay player of the same name.
				UUID rowId = UUID.nameUUIDFromBytes(("lookout-spectator:" + n.toLowerCase(Locale.ROOT))
						.getBytes(StandardCharsets.UTF_8));
				read.add(new LobbyPlayer(rowId, n, 'f', "§7", 0, you, false, -1, true));
			}
		}
		return read;
	}

	private boolean replay; // the world shows a replay

	/**
	 * Names seen as nicked in this replay.
	 */
	private final Set<String> replayNicks = ConcurrentHashMap.newKeySet();
	private static final int BELOW_NAME_SLOT = 2;

	/** Marks a name as nicked in this replay. */
	void replayNick(String name) {
		replayNicks.add(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * Whether the player is nicked in this replay: TRUE nicked, FALSE not, NULL
	 * outside a replay.
	 */
	Boolean replayNicked(LobbyPlayer p) {
		if (!replay)
			return null;
		return replayNicks.contains(p.name.toLowerCase(Locale.ROOT));
	}

	/**
	 * The player name behind a replay entity: from its profile, its name, then its
	 * display name, taking the last word.
	 */
	private static String replayName(wn p) {
		for (String t : new String[] { p.cd() == null ? null : p.cd().getName(), p.e_(),
				p.f_() == null ? null : p.f_().c() }) {
			if (t == null)
				continue;
			String clean = ChatText.strip(t).trim(); // ranks come before the name
			int space = clean.lastIndexOf(' ');
			if (space >= 0)
				clean = clean.substring(space + 1);
			if (ChatText.isPlayerName(clean))
				return clean;
		}
		return null;
	}

	/**
	 * The players loaded in the world, each marked with * when its uuid is not
	 * version 4.
	 */
	String replayDebug() {
		ave mc = ave.A();
		if (mc.f == null)
			return "-";
		StringBuilder out = new StringBuilder();
		for (wn p : mc.f.j) {
			if (p == mc.h)
				continue;
			if (out.length() > 0)
				out.append(", ");
			out.append(p.e_()).append(p.aK().version() == 4 ? "" : "*");
		}
		return out.length() == 0 ? "none" : out.toString();
	}

	/**
	 * The colour a team's name spells out, white when it names none.
	 */
	static char colorOfTeamName(String teamName) {
		String n = teamName == null ? "" : teamName.toUpperCase(Locale.ROOT);
		// The order decides the answer when a team name holds several colour words: RED is checked
		// first.
		if (n.contains("RED"))
			return 'c';
		if (n.contains("BLUE"))
			return '9';
		if (n.contains("GREEN"))
			return 'a';
		if (n.contains("YELLOW"))
			return 'e';
		if (n.contains("AQUA"))
			return 'b';
		if (n.contains("PINK"))
			return 'd';
		if (n.contains("GRAY") || n.contains("GREY"))
			return '8';
		if (n.contains("WHITE"))
			return 'f';
		return 'f'; // anything else names no colour
	}

	/**
	 * Marks the players on our own team as party members.
	 */
	static List<LobbyPlayer> withTeammates(List<LobbyPlayer> read) {
		String own = ownTeamKey(read);
		if (own == null)
			return read;
		List<LobbyPlayer> out = new ArrayList<>(read.size());
		for (LobbyPlayer p : read) {
			// No team prefix on our own row means nobody is marked a teammate.
			boolean mate = !p.self && own.equals(teamKey(p));
			out.add(mate ? new LobbyPlayer(p.uuid, p.name, p.teamColor, p.prefix, p.pingMs,
					false, true, p.health, p.spectator) : p);
		}
		return out;
	}

	/**
	 * True when the shown name uses §k scrambling and the name cannot be read
	 * without the scrambled parts.
	 */
	static boolean scrambledName(String shown, String name) {
		if (shown == null || !shown.contains("§k"))
			return false;
		// For example the shown text "§kab§r Name" for the name "Name" is not scrambled, because
		// the name still reads once the cut is made.
		return !ChatText.strip(withoutScrambled(shown)).contains(name);
	}

	/** The text with every §k run cut out, up to the next colour or reset code. */
	static String withoutScrambled(String s) {
		if (s == null || !s.contains("§k"))
			return s;
		StringBuilder b = new StringBuilder();
		boolean skipping = false;
		// A §k starts a cut that lasts until a colour code or §r. Format codes inside the cut are
		// dropped, and those outside are kept. For example "§c§kxx§aName" becomes "§c§aName".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '§' && i + 1 < s.length()) {
				char code = Character.toLowerCase(s.charAt(i + 1));
				if (code == 'k') {
					skipping = true;
				} else {
					if ("0123456789abcdefr".indexOf(code) >= 0)
						skipping = false;
					if (!skipping)
						b.append(c).append(s.charAt(i + 1));
				}
				i++;
			} else if (!skipping)
				b.append(c);
		}
		return b.toString();
	}

	/** Team colour and letter, or null when the prefix is no team prefix. */
	static String teamKey(LobbyPlayer p) {
		if (p.prefix != null && RankOrder.isTeamPrefix(p.prefix))
			return "" + p.teamColor + letterOf(p.prefix, p.teamColor);
		return null;
	}

	private static String ownTeamKey(List<LobbyPlayer> read) {
		for (LobbyPlayer p : read)
			if (p.self)
				return teamKey(p);
		return null;
	}

	/**
	 * Marks party members, leaving out ourselves and players on another team.
	 */
	static List<LobbyPlayer> withParty(List<LobbyPlayer> read, PartyTracker party) {
		if (party.members().isEmpty())
			return read;
		String own = ownTeamKey(read);
		List<LobbyPlayer> out = new ArrayList<>(read.size());
		for (LobbyPlayer p : read) {
			String theirs = teamKey(p);
			// A party member is left out only when both team keys are known and differ; a missing
			// key on either side never excludes them.
			boolean otherTeam = own != null && theirs != null && !own.equals(theirs);
			// Rows already marked by withTeammates are passed through unchanged.
			boolean mate = !p.self && !p.partyMember && !otherTeam && party.contains(p.name);
			out.add(mate ? new LobbyPlayer(p.uuid, p.name, p.teamColor, p.prefix, p.pingMs, false, true, p.health,
					p.spectator)
					: p);
		}
		return out;
	}

	private static int health(auo scoreboard, auk objective, String name) {
		if (objective == null)
			return -1;
		aum score = scoreboard.c(name).get(objective);
		return score == null ? -1 : score.c();
	}

	// The last health read per player, kept while no new one comes.
	private final Map<String, long[]> lastHealth = new HashMap<>();
	private static final int FULL_HEALTH = 20;

	private int steadyHealth(String key, int reading) {
		long t = System.currentTimeMillis();
		// Any reading, including 0, replaces the stored one; only -1 counts as no reading.
		if (reading != -1) {
			lastHealth.put(key, new long[] { reading, t });
			return reading;
		}
		long[] had = lastHealth.get(key);
		return had != null ? (int) had[0] : FULL_HEALTH;
	}

	/**
	 * Health from the list objective, then from a below-name objective showing a
	 * heart, then from the living entity. -1 when none tells.
	 */
	private static int health(ave mc, auo scoreboard, auk list,
			auk below, String name) {
		int h = health(scoreboard, list, name);
		if (h != -1)
			return h;
		// The below-name objective is only trusted for health when its title shows a heart.
		if (below != null && below.d() != null
				&& ChatText.strip(below.d()).contains("❤")) {
			h = health(scoreboard, below, name);
			if (h != -1)
				return h;
		}
		wn e = mc.f == null ? null : mc.f.a(name);
		if (e != null && !e.I && e.bn() > 0f)
			return (int) Math.ceil(e.bn() + e.bN());
		return -1;
	}

	/**
	 * The team letter from the prefix, else the one for the colour.
	 */
	private static char letterOf(String prefix, char color) {
		char letter = RankOrder.teamLetter(prefix);
		// A letter of 0 from RankOrder means the prefix holds none.
		return letter != 0 ? letter : teamLetter(color);
	}

	/**
	 * The letter shown for a team colour.
	 */
	static char teamLetter(char color) {
		switch (color) {
		case 'c':
			return 'R';
		case '9':
			return 'B';
		case 'a':
			return 'G';
		case 'e':
			return 'Y';
		case 'b':
			return 'A';
		case 'd':
			return 'P';
		case 'f':
			return 'W';
		// Both grey codes share the letter S; any colour not listed gives '?'.
		case '7':
		case '8':
			return 'S';
		}
		return '?';
	}

	/** The colour of a team prefix: its last colour code, white when it is no team prefix. */
	static char teamColor(String prefix) {
		if (!RankOrder.isTeamPrefix(prefix))
			return 'f';
		char color = 'f';
		// Unlike whiteNoPrefix, only lower-case colour codes are matched, so "§C" is not taken as
		// a colour.
		for (int i = prefix.length() - 2; i >= 0; i--)
			if (prefix.charAt(i) == '§' && "0123456789abcdef".indexOf(prefix.charAt(i + 1)) >= 0) {
				color = prefix.charAt(i + 1);
				break;
			}
		return color;
	}

	/**
	 * How likely an entity is the real player behind a name.
	 */
	private static int score(wn p) {
		// Weights 4, 2 and 1 mean the first test outweighs the other two together: 4 beats 2 + 1.
		int s = 0;
		if (p.bO() != null)
			s += 4;
		if (!p.I && p.bn() > 0f)
			s += 2;
		if (!p.ax())
			s += 1;
		return s;
	}

	/**
	 * A stable name-based uuid for a replay player with no known one.
	 */
	static UUID placeholder(String name) {
		// nameUUIDFromBytes gives a version 3 uuid that is the same for the same lower-case name
		// on every run.
		return UUID.nameUUIDFromBytes(("lookout-replay:" + name.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The first team colour code in the shown name, skipping greys; white when
	 * there is none.
	 */
	private static char colorOfDisplayName(wn p) {
		String shown = p.f_() == null ? "" : p.f_().d();
		// The shown name is scanned from the start, matching codes in either case. Greys and white
		// are skipped, so only a real team colour is returned.
		for (int i = 0; i + 1 < shown.length(); i++) {
			char c = Character.toLowerCase(shown.charAt(i + 1));
			if (shown.charAt(i) == '§' && "0123456789abcde".indexOf(c) >= 0 && c != '7' && c != '8')
				return c;
		}
		return 'f';
	}

	/**
	 * Dye and chat colours, each with the colour code it maps to.
	 */
	private static final int[][] TEAM_RGB = { // { rgb, code }
			{ 0xB02E26, 'c' },
			{ 0x3C44AA, '9' },
			{ 0x5E7C16, 'a' },
			{ 0x80C71F, 'a' },
			{ 0xFED83D, 'e' },
			{ 0x3AB3DA, 'b' },
			{ 0x169C9C, 'b' },
			{ 0xF38BAA, 'd' },
			{ 0xC74EBD, 'd' },
			{ 0x9D9D97, '8' },
			{ 0x474F52, '8' },
			{ 0xF9FFFE, 'f' },
			{ 0xF9801D, '6' },
			{ 0xFF0000, 'c' },
			{ 0xFF5555, 'c' },
			{ 0x0000FF, '9' },
			{ 0x5555FF, '9' },
			{ 0x00FF00, 'a' },
			{ 0x55FF55, 'a' },
			{ 0xFFFF00, 'e' },
			{ 0xFFFF55, 'e' },
			{ 0x00FFFF, 'b' },
			{ 0x55FFFF, 'b' },
			{ 0xFF55FF, 'd' },
			{ 0xFF69B4, 'd' },
			{ 0x555555, '8' },
			{ 0xAAAAAA, '8' },
			{ 0xFFFFFF, 'f' },
	};

	/**
	 * The team colour of dyed leather armour: the nearest known colour, only when it
	 * is near enough.
	 */
	private static char colorOfArmour(wn p) {
		for (int slot = 0; slot < 4; slot++) {
			zx stack = p.q(slot);
			if (stack == null || !(stack.b() instanceof yj))
				continue;
			yj armour = (yj) stack.b();
			// only dyed leather carries a team colour
			if (armour.x_() != yj.a.a || !armour.d_(stack))
				continue;
			int rgb = armour.b(stack);
			int best = -1;
			long bestDist = Long.MAX_VALUE;
			for (int i = 0; i < TEAM_RGB.length; i++) {
				int t = TEAM_RGB[i][0];
				long dr = ((rgb >> 16) & 0xFF) - ((t >> 16) & 0xFF);
				long dg = ((rgb >> 8) & 0xFF) - ((t >> 8) & 0xFF);
				long db = (rgb & 0xFF) - (t & 0xFF);
				long d = dr * dr + dg * dg + db * db;
				if (d < bestDist) {
					bestDist = d;
					best = i;
				}
			}
			// The squared distance must stay below 40000, which is a straight-line RGB distance
			// under 200. An exact dye such as 0xB02E26 gives 0 and maps to 'c'. The first of the
			// four slots that matches wins.
			if (best < 0 || bestDist >= 40000L)
				continue; // too far from every known colour
			return (char) TEAM_RGB[best][1];
		}
		return 'f';
	}

	List<LobbyPlayer> players() {
		return players;
	}

	bdc info(UUID uuid) {
		return infos.get(uuid);
	}

	/** Whether the current mode counts Bed Wars stats. */
	boolean inBedwars() {
		return mode != null && mode.bedwarsStats();
	}

	/** The Duels kind on the sidebar, or null outside Duels. */
	String duelKind() {
		return duelKind;
	}

	GameMode mode() {
		return mode;
	}

	/** The sidebar lines then its raw title, or empty when there is none. */
	static List<String> sidebarNow() {
		ave mc = ave.A();
		if (mc.f == null)
			return Collections.emptyList();
		auo scoreboard = mc.f.Z();
		auk sidebar = scoreboard.a(SIDEBAR_SLOT);
		if (sidebar == null)
			return Collections.emptyList();
		List<String> out = new ArrayList<>(sidebarLines(scoreboard, sidebar));
		// The title is added last and raw, unlike the stripped lines before it.
		out.add(sidebar.d());
		return out;
	}

	// The sidebar lines with their team prefix and suffix, stripped of codes.
	private static List<String> sidebarLines(auo scoreboard, auk sidebar) {
		List<String> lines = new ArrayList<>();
		for (aum score : scoreboard.i(sidebar)) {
			String name = score.e();
			if (name == null)
				continue;
			lines.add(ChatText
					.strip(aul.a(scoreboard.h(name), name)));
		}
		return lines;
	}

	/**
	 * Every tab entry with its shown name, team prefix and suffix spelled out, at
	 * most 60. Debug only.
	 */
	List<String> rawTabDump() {
		List<String> out = new ArrayList<>();
		ave mc = ave.A();
		if (mc.h == null || mc.u() == null || mc.f == null)
			return out;
		auo scoreboard = mc.f.Z();
		for (bdc info : mc.u().d()) {
			String name = info.a().getName();
			aul team = name == null ? null : scoreboard.h(name);
			String shown = info.k() == null ? "-" : info.k().d();
			out.add(name + " | class " + info.getClass().getName() + " | shown " + spell(shown)
					+ " | prefix " + spell(team == null ? "" : team.e())
					+ " | suffix " + spell(team == null ? "" : team.f())
					+ " | skin props " + info.a().getProperties().size());
			// The limit is checked after adding, so the dump holds at most 60 lines.
			if (out.size() >= 60)
				break;
		}
		return out;
	}

	/** Printable ASCII and § as they are, anything else as [U+XXXX]. */
	private static String spell(String text) {
		if (text == null)
			return "";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// For example 'é' is written as "[U+00E9]". § passes through so codes stay visible.
			if (c >= 32 && c < 127 || c == '§')
				b.append(c);
			else
				b.append(String.format("[U+%04X]", (int) c));
		}
		return b.toString();
	}

	String selfName() {
		ave mc = ave.A();
		return mc.h == null ? "" : mc.h.e_();
	}
}
