package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.BedStatus;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.RankOrder;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.tab.TabRow;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinRepository;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;
import fr.elnonia.game.gui.Logo;
import fr.elnonia.shaded.gson.JsonArray;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonPrimitive;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.ToIntFunction;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import unnamed.a;
import unnamed.ave;
import unnamed.avn;
import unnamed.avp;
import unnamed.avr;
import unnamed.bdc;
import unnamed.bfl;
import unnamed.bmz;
import unnamed.eu;
import unnamed.jy;

/*
 * Replaces the vanilla player list with a stats table, with the server's header/footer lines
 * and optional timers above or below it.
*/
final class TabOverlay {
	private static final int ROW_STRIPE = 0x24ffffff;
	private static final int ROW_HEIGHT = 10;
	private static final int GROUP_GAP = 14;
	private static final int HEAD = 8;
	private static final int CELL_GAP = 10;
	private static final int PAD_X = 6;
	private static final int PAD_Y = 4;
	// How long a built row snapshot is reused before the model is rebuilt.
	private static final long ROWS_TTL_MS = 250;

	private final LookoutConfig config;
	private final LobbyReader lobby;
	private final StatsRepository stats;
	private final RemoteFlags flags;
	private final PartyTracker party;
	private PersonalTags personal = new PersonalTags();
	private UrchinRepository urchin;
	private final NickDetector nicks = new NickDetector();
	private ToIntFunction<LobbyPlayer> encounters = p -> 0;
	private List<TabRow> rows;
	private long rowsBuiltAt;
	private GameFlagger flagger;
	private LookoutUsers users;

	TabOverlay(LookoutConfig config, LobbyReader lobby, StatsRepository stats, RemoteFlags flags,
			PartyTracker party) {
		this.party = party;
		this.config = config;
		this.lobby = lobby;
		this.stats = stats;
		this.flags = flags;
	}

	// The flagger's labels for each row.
	void useFlagger(GameFlagger flagger) {
		this.flagger = flagger;
	}

	// The Lookout users (see LookoutUsers): marked so you spot each other in the table.
	// Nullable -- without it no user is ever marked.
	void useUsers(LookoutUsers users) {
		this.users = users;
	}

	private boolean oneClientBadge(TabRow row) {
		return PolyPlusLink.badged(lobby.info(row.uuid));
	}

	// My own star cell gets a "+N" for the stars gained.
	private IntSupplier starsGained = () -> 0;

	void useStarsGained(IntSupplier s) {
		this.starsGained = s;
	}

	private String cellText(TabRow row, Column col, boolean live) {
		String text = row.cell(col);
		// "+N" is added only to my own star cell, only live, only with tabNewStars on, and only
		// for N above 0.
		if (col == Column.STAR && row.self && live && config.tabNewStars) {
			int n = starsGained.getAsInt();
			if (n > 0) {
				text = text + " \u00a7a+" + n;
			}
		}
		return text;
	}

	// BedWars: the per-team bed states, read off the sidebar and shown next to the names.
	private int bedW = 15; // width of the bed-status slot
	private List<BedStatus.Team> bedsNow = Collections.emptyList();
	private static final int ICON_GAP = 2;
	private boolean watchLunar;
	private RbwRepository rbw;
	private boolean animateByDefault;
	private static final long REVEAL_MS = 220;
	private long openedAt, lastDrawnAt;
	// Where the panel ended up -- used to clip the reveal.
	private int[] lastBounds;
	// One-shot capture of the next drawn table, picked up in draw().
	static volatile boolean captureNextOpen;
	static volatile String captureResult;

	private void readBeds(boolean live) {
		// Outside a live game, sample beds are shown only while dev capture is enabled.
		boolean demo = !live && DevCapture.ENABLED;
		if (!(live || demo) || !config.tabBeds) {
			bedsNow = Collections.emptyList();
			return;
		}
		List<String> plain = new ArrayList<>();
		if (demo) {
			plain.addAll(Arrays.asList(
					"R Red: \u2714", "B Blue: \u2714", "G Green: 2", "Y Yellow: \u2714",
					"A Aqua: \u2718", "W White: \u2714", "P Pink: 1", "S Gray: \u2714"));
		} else {
			for (String l : lobby.sidebar()) {
				plain.add(a.a(l));
			}
		}
		// bedW becomes the wider of 10 and the header text, plus 5 px of left pad. A 20 px header
		// gives 25.
		bedsNow = BedStatus.read(plain);
		// Wide enough for the marks and the column header.
		bedW = Math.max(10, CleanFont.of("tab").a(bedTitle())) + 5;
	}

	private static String bedTitle() {
		return I18n.t("tab.bed_header");
	}

	// Matches the row's team to a sidebar team by color family, so the dark and light
	// variant of a color count as the same team.
	private BedStatus.Team bedOf(TabRow row) {
		char mine = family(row.teamColor);
		for (BedStatus.Team t : bedsNow) {
			// The first sidebar team of the same family wins.
			if (family(t.color) == mine) {
				return t;
			}
		}
		return null;
	}

	// Maps the dark color codes onto their light counterparts (case-insensitive).
	static char family(char code) {
		// Folds each dark code onto its light one, so '4' and 'c' are both red. '7' and '8' both
		// give '7'. Other codes, such as '0' or 'f', stay as they are in lowercase.
		switch (Character.toLowerCase(code)) {
			case '1':
				return '9';
			case '2':
				return 'a';
			case '3':
				return 'b';
			case '4':
				return 'c';
			case '5':
				return 'd';
			case '6':
				return 'e';
			case '8':
				return '7';
			default:
				return Character.toLowerCase(code);
		}
	}

	// Draws the bed state (check, cross or dash) centered in the bed slot.
	private void drawBed(avn font, BedStatus.Team t, int slotX, int y, boolean shadow) {
		String mark = t.state == BedStatus.State.BED ? "\u00A7a\u2714"
				: t.state == BedStatus.State.NO_BED ? "\u00A7c\u2718" : "\u00A78-";
		int w = font.a(mark);
		// Any state other than BED and NO_BED shows as a gray dash.
		int room = bedW - 5;
		// Centered in bedW - 5 past the pad. With bedW 25 and an 8 px mark, it starts at slotX +
		// 11.
		Draw.text(font, mark, slotX + 5 + (room - w) / 2, y, -1, shadow);
	}

	// Whether to show Lunar icons next to the names.
	void watchLunar(boolean on) {
		this.watchLunar = on;
	}

	private boolean lunarIcon(TabRow row, boolean live) {
		return live && watchLunar && LunarIcons.has(row.uuid);
	}

	// Two things earn a row the Lookout mark: a DEV badge from the remote flags, or a Lookout
	// user. DEV wins. Outside a live game only my own row is marked.
	private boolean devRow(TabRow row, boolean live) {
		return live && "DEV".equals(flags.badge(row.uuid));
	}

	private boolean marked(TabRow row, boolean live) {
		if (!config.userMarks) {
			return false;
		}
		if (!live) {
			return row.self;
		}
		// Without a users source, no row is marked in a live game.
		return users != null && users.isUser(row.uuid);
	}

	// The mark drawn at 8/15 scale (about 9px); y - 0.5 centers it against the 10px row.
	private static final int MARK_W = 9;

	static void drawMark(int x, int y, boolean dev) {
		bfl.E();
		bfl.b(x, y - 0.5f, 0);
		bfl.a(0.53333336f, 0.53333336f, 1);
		if (dev) {
			Logo.drawDevMark(0, 0, 1, 0xff);
		} else {
			Logo.drawMark(0, 0, 1);
		}
		bfl.F();
	}

	// RBW stats are requested for the whole lobby at once, and only while an RBW column is shown.
	void useRbw(RbwRepository rbw) {
		this.rbw = rbw;
	}

	void requestRbw() {
		if (rbw == null || !flags.allowed("rbw")) {
			return;
		}
		boolean wanted = false;
		for (Column c : columns()) {
			// Any column whose enum name starts with "RBW" counts.
			wanted |= c.name().startsWith("RBW");
		}
		if (!wanted) {
			return;
		}
		List<LobbyPlayer> players = lobby.players();
		Set<Character> teams = new HashSet<>();
		List<String> names = new ArrayList<>();
		for (LobbyPlayer p : players) {
			teams.add(p.teamColor);
			// Nicked names are left out of the request but still count toward the lobby size and
			// teams.
			if (nickVerdict(p) != NickDetector.Verdict.NICKED) {
				names.add(p.name);
			}
		}
		// Only in ranked mode, or in small lobbies with at most two teams.
		boolean rankedServer = mode() == GameMode.RANKED;
		// Outside ranked, 9 or more players, or players spread over 3 or more team colors, skip
		// the request.
		if (players.isEmpty() || (!rankedServer && (players.size() > 8 || teams.size() > 2))) {
			return;
		}
		rbw.request(names);
	}

	// The table replaces the vanilla one when enabled, a mode is detected and the remote
	// flag allows it.
	boolean shouldReplace() {
		return config.tabEnabled && lobby.mode() != null && flags.allowed("stats_tab");
	}

	// Default for the open/close animation when the config leaves it unset.
	void animateByDefault(boolean on) {
		this.animateByDefault = on;
	}

	// Draws the live table with its open/close animation.
	void draw(avr res) {
		long now = System.currentTimeMillis();
		if (captureNextOpen) {
			// One-shot: save a capture of this frame.
			captureNextOpen = false;
			captureResult = TabCapture.save(res);
		}
		if (watchLunar) {
			// Scan for Lunar icons, then reset the GL state the scan may leave behind.
			LunarIcons.maybeScan(res);
			bfl.i(0);
			bfl.c(1, 1, 1, 1);
		}
		// Rebuild the rows at most once per snapshot window.
		if (rows == null || now - rowsBuiltAt > ROWS_TTL_MS) {
			// The rows come from a fresh model at most every ROWS_TTL_MS. invalidate() sets rows
			// to null to force the rebuild on the next frame.
			rows = model().rows(lobby.players(), columns(), config.sort,
					lookup(), "HIDE".equals(config.partyRows), mode());
			rowsBuiltAt = now;
		}
		// The config setting wins; unset falls back to the default.
		boolean animate = config.tabAnimation != null ? config.tabAnimation : animateByDefault;
		boolean held = tabHeld.getAsBoolean();
		float p;
		if (held) {
			// Reopening mid-close, or after a gap in drawing, restarts the reveal from what
			// is still shown.
			if (closingSince != 0 || now - lastDrawnAt > 150) {
				// Backdating openedAt resumes the reveal partway. Closing from closingFrom 0.5
				// puts openedAt 110 ms back, so t restarts at 0.5 instead of 0. After a plain gap
				// in drawing, openedAt is simply now.
				openedAt = now - (closingSince != 0 ? Math.round(REVEAL_MS * closingFrom) : 0);
			}
			closingSince = 0;
			float t = animate ? Math.min(1f, (now - openedAt) / (float) REVEAL_MS) : 1f;
			// Cubic ease-out: t 0.5 gives p = 1 - 0.125 = 0.875, so most of the panel is out early
			// and the last part slows down.
			p = 1f - (1f - t) * (1f - t) * (1f - t);
			// Remembered so a release during the reveal closes from this fraction, not from 1.
			shownFraction = p;
		} else {
			// Released: close from whatever fraction is currently shown.
			if (closingSince == 0) {
				closingSince = now;
				closingFrom = shownFraction;
			}
			// Without animation the close is immediate: p is 0 and nothing is drawn.
			p = animate ? closingFraction(now) : 0;
			if (p <= 0f) {
				// Resetting lastDrawnAt to 0 is what stops frame() calling draw() again once the
				// close has finished and the key is up.
				lastDrawnAt = 0;
				closingSince = 0;
				return;
			}
		}
		lastDrawnAt = now;
		// Render with the enclosing scissor parked, and restore it afterwards.
		boolean outer = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		IntBuffer box = null;
		if (outer) {
			// LWJGL requires at least 16 free elements for a glGetInteger query, even though only
			// the first four are read back.
			box = BufferUtils.createIntBuffer(16);
			GL11.glGetInteger(GL11.GL_SCISSOR_BOX, box);
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}
		// The reveal: the panel grows down from its top edge, cropped from the bottom by one
		// scissor rect instead of mirroring every draw call.
		boolean clip = p < 1f && lastBounds != null;
		// The first frame has no lastBounds yet, so it draws unclipped. The clip always uses the
		// previous frame's bounds.
		if (clip) {
			ave mc = ave.A();
			int sf = res.e();
			int top = lastBounds[1] - 2;
			// The visible height is the last panel height plus 4, times p. A 100 px panel at p 0.5
			// shows 52 px, starting 2 px above the panel top.
			int visible = Math.max(0, Math.round((lastBounds[3] + 4) * p));
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
			// GL's scissor box is counted in pixels from the bottom-left. So (top + visible) is
			// multiplied by sf and subtracted from mc.e to flip it, clamped at 0.
			GL11.glScissor(0, Math.max(0, mc.e - (top + visible) * sf), mc.d, visible * sf);
		}
		// The finally block restores the scissor state even if render throws, so later drawing
		// never inherits the reveal clip.
		try {
			lastBounds = render(res, rows, true);
		} finally {
			if (clip) {
				GL11.glDisable(GL11.GL_SCISSOR_TEST);
			}
			if (outer) {
				GL11.glEnable(GL11.GL_SCISSOR_TEST);
				GL11.glScissor(box.get(0), box.get(1), box.get(2), box.get(3));
			}
		}
	}

	// Whether the tab key is held.
	private BooleanSupplier tabHeld = () -> true;
	private long closingSince;
	private float closingFrom = 1f;
	private float shownFraction = 1f;
	private static final long CLOSE_MS = 160;

	void useTabHeld(BooleanSupplier held) {
		this.tabHeld = held;
	}

	// How much of the panel still shows while it closes: quadratic ease-in over CLOSE_MS.
	private float closingFraction(long now) {
		float t = Math.min(1f, (now - closingSince) / (float) CLOSE_MS);
		float eased = t * t;
		return closingFrom * (1f - eased);
	}

	// Per-frame hook: draws while the tab is held or a close is still playing out.
	void frame(avr res) {
		if (!shouldReplace()) {
			// Clearing the animation state here means a table that is turned back on opens fresh
			// rather than mid-close.
			lastDrawnAt = 0;
			closingSince = 0;
			return;
		}
		// Keeps drawing after release until the close animation ends, which is signalled by
		// lastDrawnAt going back to 0.
		if (tabHeld.getAsBoolean() || lastDrawnAt != 0) {
			draw(res);
		}
	}

	// A config change must show immediately rather than wait for the next snapshot.
	void invalidate() {
		rows = null;
	}

	// The same panel with sample data, for the dashboard preview (see SamplePreview).
	// Returns the panel rectangle.
	int[] drawPreview(avr res) {
		List<Column> cols = cards() ? CARD_COLUMNS : config.columnsFor(previewMode);
		return render(res,
				SamplePreview.rows(config, model(), cols, config.sort, "HIDE".equals(config.partyRows), previewMode),
				false, cols);
	}

	private TabModel model() {
		return new TabModel(config.scorer(), config.tabRanks);
	}

	private GameMode previewMode = GameMode.BEDWARS;

	void setPreviewMode(GameMode mode) {
		previewMode = mode;
		invalidate();
	}

	private GameMode mode() {
		GameMode playing = lobby.mode();
		return playing != null ? playing : previewMode;
	}

	private List<Column> columns() {
		if (cards()) {
			// Cards show a fixed compact set of columns.
			return CARD_COLUMNS;
		}
		List<Column> cols = config.columnsFor(mode());
		// In ranked mode only the columns marked as ranked are shown.
		if (mode() != GameMode.RANKED) {
			return cols;
		}
		List<Column> ranked = new ArrayList<>();
		for (Column c : cols) {
			if (c.ranked()) {
				ranked.add(c);
			}
		}
		return ranked;
	}

	// The live table as JSON: the same column set draw() would use right now, ranked filter
	// included.
	JsonObject liveTable() {
		List<Column> cols = config.columnsFor(mode());
		if (mode() == GameMode.RANKED) {
			List<Column> ranked = new ArrayList<>();
			for (Column c : cols) {
				if (c.ranked()) {
					ranked.add(c);
				}
			}
			cols = ranked;
		}
		List<String> plain = new ArrayList<>();
		for (String l : lobby.sidebar()) {
			plain.add(a.a(l));
		}
		List<BedStatus.Team> beds = config.tabBeds ? BedStatus.read(plain)
				: Collections.emptyList();
		JsonObject out = new JsonObject();
		JsonArray head = new JsonArray();
		for (Column c : cols) {
			JsonObject h = new JsonObject();
			h.addProperty("key", c.name());
			h.addProperty("title", c.title());
			h.addProperty("right", c.rightAligned);
			head.add(h);
		}
		out.add("columns", head);
		out.addProperty("beds", !beds.isEmpty());
		JsonObject style = new JsonObject();
		style.addProperty("bg", Draw.tinted(config.theme().tint, config.tabOpacity));
		style.addProperty("header", config.theme().header);
		style.addProperty("radius", config.cornerRadius);
		style.addProperty("stripes", config.rowStripes);
		style.addProperty("shadow", config.textShadow);
		style.addProperty("heads", config.showHeads);
		style.addProperty("bedsBefore", "BEFORE".equals(config.tabBedsPos));
		style.addProperty("bedTitle", bedTitle());
		out.add("style", style);
		// Header/footer frames: the server's own tab lines, as text.
		JsonArray topLines = new JsonArray();
		JsonArray bottomLines = new JsonArray();
		if (config.tabHeader) {
			for (String l : serverLines(true, true)) {
				topLines.add(new JsonPrimitive(l));
			}
		}
		if (config.tabFooter) {
			for (String l : serverLines(false, true)) {
				bottomLines.add(new JsonPrimitive(l));
			}
		}
		out.add("top", topLines);
		out.add("bottom", bottomLines);
		JsonArray body = new JsonArray();
		for (TabRow row : model().rows(lobby.players(), cols, config.sort,
				lookup(), "HIDE".equals(config.partyRows), mode())) {
			JsonObject r = new JsonObject();
			// The UUID is sent without dashes; a row without a UUID gets "".
			r.addProperty("uuid", row.uuid == null ? ""
					: row.uuid.toString().replace("-", ""));
			r.addProperty("self", row.self);
			// '\0' is a row without a team and is sent as an empty string.
			r.addProperty("team", row.teamColor == '\0' ? "" : String.valueOf(row.teamColor));
			if (!beds.isEmpty()) {
				char mine = family(row.teamColor);
				for (BedStatus.Team t : beds) {
					// There is no break, so if several sidebar teams share a family, the last
					// one's state is what stays in "bed".
					if (family(t.color) == mine) {
						r.addProperty("bed", t.state.name());
					}
				}
			}
			JsonArray cells = new JsonArray();
			for (Column c : cols) {
				String text = cellText(row, c, true);
				if (c == Column.NAME) {
					// The rank prefix goes into its own field, same as in-game.
					String[] split = RankOrder.splitDecoration(text);
					// split[0] is the rank prefix, split[1] the rest; the prefix field is left out
					// when there is none.
					if (!split[0].isEmpty()) {
						r.addProperty("deco", split[0]);
					}
					text = split[1];
				}
				cells.add(new JsonPrimitive(text));
			}
			r.add("cells", cells);
			int band = config.highlightFor(row.self, row.partyMember, row.inParty);
			if (band != 0) {
				r.addProperty("band", band);
			}
			if (row.spectator) {
				r.addProperty("spectator", true);
			}
			body.add(r);
		}
		out.add("rows", body);
		return out;
	}

	private boolean cards() {
		return "CARDS".equals(config.tabLayout);
	}

	private int[] render(avr res, List<TabRow> rows, boolean liveHeads) {
		return render(res, rows, liveHeads, columns());
	}

	private int[] render(avr res, List<TabRow> rows, boolean liveHeads, List<Column> columns) {
		if (cards()) {
			return renderCards(res, rows, liveHeads);
		}
		avn font = CleanFont.of("tab");
		boolean heads = config.showHeads;
		boolean shadow = config.textShadow;
		readBeds(liveHeads);
		// Widest icon block (client badge, Lunar icon, Lookout mark) and widest rank prefix
		// over all rows, so the names line up in one column.
		int iconSlot = 0;
		int decoSlot = 0; // widest rank prefix
		for (TabRow row : rows) {
			// For example, badge advance plus 11 for the Lunar icon plus 12 for a DEV mark. The
			// widest row sets the slot for all rows.
			iconSlot = Math.max(iconSlot,
						(liveHeads && oneClientBadge(row) ? PolyPlusLink.advance() : 0)
						+ (lunarIcon(row, liveHeads) ? 11 : 0)
						// The DEV mark takes one pixel more than the user mark.
						+ (devRow(row, liveHeads) ? MARK_W + 3 : marked(row, liveHeads) ? MARK_W + 2 : 0));
			String deco = RankOrder.splitDecoration(
					cellText(row, Column.NAME, liveHeads))[0];
			if (!deco.isEmpty()) {
				// The extra 3 px is the gap between prefix and name.
				decoSlot = Math.max(decoSlot, font.a(deco) + 3);
			}
		}
		int[] widths = new int[columns.size()];
		for (int c = 0; c < columns.size(); c++) {
			Column col = columns.get(c);
			// The name column also carries the bed slot while beds are shown.
			int w = font.a(col.title()) + (col == Column.NAME && !bedsNow.isEmpty() ? bedW : 0);
			for (TabRow row : rows) {
				// Name width is measured without the prefix, since the prefix has its own slot.
				w = Math.max(w, font.a(col == Column.NAME
						? RankOrder.splitDecoration(
								cellText(row, col, liveHeads))[1]
						: cellText(row, col, liveHeads))
						+ (col == Column.NAME ? iconSlot + decoSlot : 0)
						// Room for the bed slot on rows with a bed, or on every row when the
						// beds go before the names.
						+ (col == Column.NAME && (bedOf(row) != null || (!bedsNow.isEmpty()
								&& "BEFORE".equals(config.tabBedsPos))) ? bedW : 0)
						// Room for the head.
						+ (col == Column.NAME && heads ? HEAD + 2 : 0));
			}
			widths[c] = w;
		}
		// Gaps go only between columns. Widths 40, 20 and 30 make 90 + 2 * 10 = 110.
		int tableWidth = (columns.size() - 1) * CELL_GAP;
		for (int w : widths) {
			tableWidth += w;
		}
		String summary = threatLine(liveHeads) ? summaryText(liveHeads, rows) : "";
		// Under the table: my party members not in this game, with their stats.
		List<String> partyLines = liveHeads ? partyLines()
				: Collections.<String>emptyList();
		// Frames above/below the table: the server's header/footer lines, plus the timers
		// when placed there.
		List<String> top = new ArrayList<>();
		List<String> bottom = new ArrayList<>();
		if (config.tabHeader) {
			top.addAll(serverLines(true, liveHeads));
		}
		if (config.tabFooter) {
			bottom.addAll(serverLines(false, liveHeads));
		}
		if (timers != null && "HEADER".equals(config.timersPlace)) {
			top.addAll(liveHeads ? timers.lines() : timers.demoLines());
		}
		if (timers != null && "FOOTER".equals(config.timersPlace)) {
			bottom.addAll(liveHeads ? timers.lines() : timers.demoLines());
		}
		int partyWidth = 0;
		for (String line : partyLines) {
			partyWidth = Math.max(partyWidth, font.a(line));
		}
		for (String line : top) {
			partyWidth = Math.max(partyWidth, font.a(line));
		}
		for (String line : bottom) {
			partyWidth = Math.max(partyWidth, font.a(line));
		}
		// Header frame height: lines times ROW_HEIGHT plus 3, so two lines take 23. With no lines
		// it takes 0.
		int topH = top.isEmpty() ? 0 : top.size() * ROW_HEIGHT + PAD_Y - 1;
		// The summary line takes one row plus 6 above the column headers; without it only PAD_Y.
		int headerY = topH + (threatLine(liveHeads) ? ROW_HEIGHT + 6 : PAD_Y);
		// Everything except the player rows. Party lines and footer lines each add their own
		// padding only when present.
		int fixedH = headerY + ROW_HEIGHT + PAD_Y + 2
				+ (partyLines.isEmpty() ? 0 : PAD_Y + ROW_HEIGHT * partyLines.size())
				+ (bottom.isEmpty() ? 0 : PAD_Y - 1 + bottom.size() * ROW_HEIGHT);
		float scale = config.tabScale / 100f;
		// roomH is divided by scale so it can be compared with the unscaled row and padding
		// heights.
		float roomH = (res.b() - config.tabY - PAD_Y) / scale;
		int groups = 1;
		int perGroup = rows.size();
		// Rows are split into side-by-side groups only when they overflow roomH and there is more
		// than one row.
		if (fixedH + ROW_HEIGHT * rows.size() > roomH && rows.size() > 1) {
			// fit is how many rows fit below the fixed parts, never less than 1.
			int fit = Math.max(1, (int) ((roomH - fixedH) / ROW_HEIGHT));
			// Groups are capped at 4. With 30 rows and fit 12 that gives 3 groups of 10. With 60
			// rows it still gives 4 groups, and perGroup becomes 15, taller than fit.
			groups = Math.max(1, Math.min(4, (rows.size() + fit - 1) / fit));
			perGroup = (rows.size() + groups - 1) / groups;
		}
		// Each group repeats the full table. A 110 px table in 3 groups is 330 + 2 * 14 = 358 px
		// wide.
		int bodyWidth = tableWidth * groups + GROUP_GAP * (groups - 1);
		int panelWidth = Math.max(Math.max(bodyWidth, partyWidth), font.a(summary)) + PAD_X * 2;
		int panelHeight = fixedH + ROW_HEIGHT * perGroup;
		// Live, the whole panel shrinks when it doesn't fit the screen, down to 0.35.
		float fitScale = Math.min((float) (res.a() - 8) / panelWidth,
				(float) (res.b() - config.tabY - PAD_Y) / panelHeight);
		// Only the live table shrinks to fit, and never below 0.35. The preview keeps the
		// configured scale, and neither ever grows past it.
		if (liveHeads && fitScale < scale) {
			scale = Math.max(0.35f, fitScale);
		}
		// Centers the scaled panel horizontally. The returned bounds use this same left edge.
		float left0 = (res.a() - panelWidth * scale) / 2f;
		bfl.E();
		bfl.b(left0, config.tabY, 0);
		bfl.a(scale, scale, 1);
		Draw.roundedRect(0, 0, panelWidth, panelHeight, config.cornerRadius,
				Draw.tinted(config.theme().tint, config.tabOpacity));
		// Header frame first: the server lines and timers above the table.
		for (int i = 0; i < top.size(); i++) {
			Draw.text(font, top.get(i),
					(panelWidth - font.a(top.get(i))) / 2, PAD_Y + i * ROW_HEIGHT, -1, shadow);
		}
		if (threatLine(liveHeads)) {
			// The summary line above the column headers.
			Draw.text(font, summary, (panelWidth - font.a(summary)) / 2,
					topH + PAD_Y, -1, shadow);
		}
		int bodyLeft = (panelWidth - bodyWidth) / 2;
		for (int g = 0; g < groups; g++) {
			int x = bodyLeft + g * (tableWidth + GROUP_GAP);
			for (int c = 0; c < columns.size(); c++) {
				Column col = columns.get(c);
				int x1 = col.rightAligned ? x + widths[c] - font.a(col.title()) : x;
				// The bed header sits over the bed slot, before or after the names; with the
				// beds before, the name header moves right past the slot.
				if (col == Column.NAME && !bedsNow.isEmpty()) {
					int headW = font.a(bedTitle());
					boolean before = "BEFORE".equals(config.tabBedsPos);
					// With the beds before the names, the slot starts 5 px left of the column.
					// Rows use the same spot, because drawBed is called at textX - 5.
					int slotX = before ? x - 5 : x + widths[c] - bedW;
					Draw.text(font, bedTitle(), slotX + 5 + (bedW - 5 - headW) / 2,
							headerY, 0xff000000 | config.theme().header, shadow);
					if (before) {
						// The name header moves right past the bed slot, as the row text does at
						// textX += bedW - 3.
						x1 = x + bedW - 3;
					}
				}
				Draw.text(font, col.title(), x1, headerY, 0xff000000 | config.theme().header, shadow);
				x += widths[c] + CELL_GAP;
			}
			// Separator between adjacent column groups -- the two "Name" columns would
			// otherwise bleed into each other.
			if (g > 0) {
				avp.a(bodyLeft + g * (tableWidth + GROUP_GAP) - GROUP_GAP / 2, headerY,
						bodyLeft + g * (tableWidth + GROUP_GAP) - GROUP_GAP / 2 + 1,
						headerY + ROW_HEIGHT * (perGroup + 1), 0x30ffffff);
			}
		}
		int rowsTop = headerY + ROW_HEIGHT + 2;
		for (int r = 0; r < rows.size(); r++) {
			TabRow row = rows.get(r);
			// Rows fill the groups in order: the first perGroup rows go to group 0, the next to
			// group 1, and so on.
			int g = r / perGroup;
			int left = bodyLeft + g * (tableWidth + GROUP_GAP);
			int y = rowsTop + (r % perGroup) * ROW_HEIGHT;
			// Stripes are counted within each group, so every group starts with an unstriped row.
			if (config.rowStripes && r % perGroup % 2 == 1) {
				avp.a(left - 3, y - 1, left + tableWidth + 3, y + ROW_HEIGHT - 1, ROW_STRIPE);
			}
			// Highlight band for my own and my party's rows.
			int band = config.highlightFor(row.self, row.partyMember, row.inParty);
			if (band != 0) {
				Draw.roundedRect(left - 3, y - 1, left + tableWidth + 3, y + ROW_HEIGHT - 1, 2, band);
			}
			if (row.inParty && "HIGHLIGHT".equals(config.partyRows)) {
				avp.a(left - 5, y - 1, left - 3, y + ROW_HEIGHT - 1, Draw.ACCENT);
			}
			int x = left;
			int statsFrom = -1;
			for (int c = 0; c < columns.size(); c++) {
				Column col = columns.get(c);
				// Spectators: only the name column is drawn. statsFrom marks where the blank
				// columns start so the label can stay inside them.
				if (row.spectator && col != Column.NAME) {
					if (statsFrom < 0) {
						// statsFrom is the x of the first blank column. It stays -1 when the row
						// has no blank column.
						statsFrom = x;
					}
					x += widths[c] + CELL_GAP;
					continue;
				}
				String text = cellText(row, col, liveHeads);
				int textX = x;
				// The name column is never right-aligned here; its content is laid out from the
				// left by the slots below.
				if (col.rightAligned && col != Column.NAME) {
					textX = x + widths[c] - font.a(text);
				}
				// This row's bed, before or after the name depending on the config.
				BedStatus.Team bed = col == Column.NAME ? bedOf(row) : null;
				boolean bedFirst = col == Column.NAME && !bedsNow.isEmpty()
						&& "BEFORE".equals(config.tabBedsPos);
				if (bedFirst) {
					if (bed != null) {
						drawBed(font, bed, textX - 5, y, shadow);
					}
					textX += bedW - 3;
				}
				if (col == Column.NAME) {
					// Client badge, Lunar icon, then the Lookout mark (DEV or user).
					int iconX = textX;
					if (liveHeads && oneClientBadge(row)) {
						PolyPlusLink.draw(iconX, y);
						iconX += PolyPlusLink.advance();
					}
					if (lunarIcon(row, liveHeads)) {
						LunarIcons.draw(iconX, y);
						iconX += 11;
					}
					boolean dev = devRow(row, liveHeads);
					if (dev || marked(row, liveHeads)) {
						// The DEV mark sits 1 px further right. That matches its slot being MARK_W
						// + 3 instead of MARK_W + 2.
						drawMark(iconX + (dev ? 1 : 0), y, dev);
					}
					// Every name skips the full iconSlot, even rows with fewer icons, so the names
					// line up.
					textX += iconSlot;
					// The rank prefix is right-aligned in its slot, 3px before the name, so
					// the names line up in one column.
					String[] split = RankOrder.splitDecoration(text);
					if (!split[0].isEmpty()) {
						// The prefix ends 3 px before the name start. decoSlot already includes
						// those 3 px.
						Draw.text(font, split[0], textX + decoSlot - 3 - font.a(split[0]),
								y, -1, shadow);
					}
					textX += decoSlot;
					if (heads) {
						// The preview has no real players, so it draws the bmz.a() skin instead.
						drawHead(liveHeads ? skinOf(row.uuid) : bmz.a(), textX, y);
						textX += HEAD + 2;
					}
					text = split[1];
				}
				Draw.text(font, text, textX, y, -1, shadow);
				if (bed != null && !bedFirst) {
					// After the name, the bed sits at the right edge of the name column. The
					// column width reserved bedW for it.
					drawBed(font, bed, x + widths[c] - bedW, y, shadow);
				}
				x += widths[c] + CELL_GAP;
			}
			// The spectator label is centered, but never starts left of the blank columns.
			if (row.spectator) {
				String label = "\u00a78\u00a7l" + I18n.t("tab.spectating");
				// With statsFrom still -1, the centered position is kept.
				int labelX = left + (tableWidth - font.a(label)) / 2;
				if (statsFrom > 0 && labelX < statsFrom) {
					labelX = statsFrom;
				}
				Draw.text(font, label, labelX, y, -1, shadow);
			}
		}
		// Footer frame below the table.
		if (!bottom.isEmpty()) {
			// The footer is anchored to the panel bottom, not placed after the rows.
			int by = panelHeight - PAD_Y - bottom.size() * ROW_HEIGHT;
			for (String line : bottom) {
				Draw.text(font, line, (panelWidth - font.a(line)) / 2, by, -1, shadow);
				by += ROW_HEIGHT;
			}
		}
		// The party lines below the table rows.
		if (!partyLines.isEmpty()) {
			// Party lines start below the tallest group, which holds perGroup rows.
			int y = rowsTop + perGroup * ROW_HEIGHT + PAD_Y;
			// Party lines are left-aligned as a block, centered by the wider of the body and the
			// party text.
			int lineLeft = (panelWidth - Math.max(bodyWidth, partyWidth)) / 2;
			for (String line : partyLines) {
				Draw.text(font, line, lineLeft, y, -1, shadow);
				y += ROW_HEIGHT;
			}
		}
		bfl.F();
		// Bounds are returned in screen units after scaling. draw() keeps them in lastBounds to
		// clip the next frame's reveal.
		return new int[] {Math.round(left0), config.tabY,
				Math.round(panelWidth * scale), Math.round(panelHeight * scale)};
	}

	// --- party members: their stats, looked up by name at most once per PARTY_AGAIN_MS ---
	private final Map<String, PlayerResult> partyResults = new ConcurrentHashMap<>();
	private final Map<String, Long> partyAskedAt = new ConcurrentHashMap<>();
	private static final long PARTY_AGAIN_MS = 5 * 60_000;
	private TimersHud timers;

	private List<String> partyLines() {
		if (!config.partyStats || !party.inParty()) {
			return Collections.emptyList();
		}
		String self = lobby.selfName();
		Set<String> inGame = new HashSet<>();
		for (LobbyPlayer p : lobby.players()) {
			inGame.add(p.name.toLowerCase(Locale.ROOT));
		}
		List<String> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (String member : party.members()) {
			// Skipping is case-insensitive, but both maps are keyed by the member name exactly as
			// the party returns it.
			if (member.equalsIgnoreCase(self) || inGame.contains(member.toLowerCase(Locale.ROOT))) {
				continue;
			}
			// The limit of 4 is checked before the lookup, so members beyond the fourth are never
			// looked up.
			if (out.size() >= 4) {
				break;
			}
			// One lookup per member per PARTY_AGAIN_MS, not per frame.
			Long asked = partyAskedAt.get(member);
			if (asked == null || now - asked > PARTY_AGAIN_MS) {
				// The time is stamped before the answer arrives. A failed or null result also
				// waits PARTY_AGAIN_MS, and the last good result stays in use.
				partyAskedAt.put(member, now);
				// Both maps are ConcurrentHashMap, so this callback can write while a frame reads
				// them.
				stats.lookupName(member, (n, uuid, result, exists) -> {
					if (result != null) {
						partyResults.put(member, result);
					}
				});
			}
			PlayerResult r = partyResults.get(member);
			// The name from the stats is preferred when present; otherwise the party's spelling is
			// shown.
			String name = r != null && r.isOk() && r.stats.name != null
					&& !r.stats.name.isEmpty() ? r.stats.name : member;
			String line = Accent.chat() + I18n.t("tab.party_member") + " \u00a7f" + name;
			if (r != null && r.isOk()) {
				line += " " + StatColors.star(r.stats.star)
						+ " \u00a77FKDR \u00a7" + StatColors.fkdr(r.stats.fkdr)
						+ String.format(Locale.ROOT, "%.2f", r.stats.fkdr)
						+ " \u00a77WLR \u00a7" + StatColors.wlr(r.stats.wlr)
						+ String.format(Locale.ROOT, "%.2f", r.stats.wlr);
			}
			out.add(line);
		}
		return out;
	}

	// The card layout: one card per team, up to CARDS_PER_LINE per line, the team color as the
	// card's top bar, and one line per player: [head] name, then star, FKDR and tags at the
	// card's right edge.
	private static final List<Column> CARD_COLUMNS = Arrays.asList(
			Column.STAR, Column.NAME, Column.FKDR, Column.TAGS);
	private static final int CARD_GAP = 6;
	private static final int CARDS_PER_LINE = 4;

	// Star, FKDR and tags as one string.
	private static String cardStats(TabRow row) {
		String tags = row.cell(Column.TAGS);
		return row.cell(Column.STAR) + " " + row.cell(Column.FKDR)
				+ (tags.isEmpty() ? "" : " " + tags);
	}

	// The chat color code (0-f) as RGB for the card's team bar. Unknown codes -> gray.
	private static int teamRgb(char code) {
		// Only lowercase codes are found; uppercase letters and '\0' come out gray.
		int i = "0123456789abcdef".indexOf(code);
		if (i < 0) {
			return 0xaaaaaa;
		}
		int[] rgb = {0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa,
				0x555555, 0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff};
		return rgb[i];
	}

	private int[] renderCards(avr res, List<TabRow> rows, boolean liveHeads) {
		avn font = CleanFont.of("tab");
		boolean heads = config.showHeads;
		boolean shadow = config.textShadow;
		// Group rows by team color (LinkedHashMap -> table order) -- one card per team.
		LinkedHashMap<Character, List<TabRow>> teams = new LinkedHashMap<>();
		// The row order decides the card order and, within a card, the player order.
		for (TabRow row : rows) {
			List<TabRow> team = teams.get(row.teamColor);
			if (team == null) {
				teams.put(row.teamColor, team = new ArrayList<>());
			}
			team.add(row);
		}
		int nameW = 0;
		int statsW = 0;
		for (TabRow row : rows) {
			// Card names keep their rank prefix, unlike the table which gives it a separate slot.
			nameW = Math.max(nameW, font.a(row.cell(Column.NAME)) + (heads ? HEAD + 2 : 0));
			statsW = Math.max(statsW, font.a(cardStats(row)));
		}
		int cardW = nameW + CELL_GAP + statsW + 8; // name + gap + stats + side insets
		float scale = config.tabScale / 100f;
		// How many cards fit side by side. For example, with res.a() / scale at 400 and cardW 120:
		// (400 - 12 - 8 + 6) / 126 = 3.
		int fit = (int) (((res.a() / scale) - PAD_X * 2 - 8 + CARD_GAP) / (cardW + CARD_GAP));
		// At least one card per line, and never more than 4 or more than there are teams.
		int perLine = Math.max(1, Math.min(Math.min(CARDS_PER_LINE, teams.size()), fit));
		int maxPlayers = 0;
		for (List<TabRow> team : teams.values()) {
			maxPlayers = Math.max(maxPlayers, team.size());
		}
		// All cards share the height of the largest team, so card lines stay even.
		int cardH = 3 + 2 + maxPlayers * ROW_HEIGHT + 3; // top bar and pad + rows + bottom pad
		int lines = (teams.size() + perLine - 1) / perLine;
		String summary = threatLine(liveHeads) ? summaryText(liveHeads, rows) : "";
		int gridW = perLine * cardW + (perLine - 1) * CARD_GAP;
		int panelWidth = Math.max(gridW, font.a(summary)) + PAD_X * 2;
		int top = threatLine(liveHeads) ? ROW_HEIGHT + 6 : PAD_Y;
		int panelHeight = top + lines * cardH + (lines - 1) * CARD_GAP + PAD_Y;
		float left0 = (res.a() - panelWidth * scale) / 2f;
		bfl.E();
		bfl.b(left0, config.tabY, 0);
		bfl.a(scale, scale, 1);
		Draw.roundedRect(0, 0, panelWidth, panelHeight, config.cornerRadius,
				Draw.tinted(config.theme().tint, config.tabOpacity));
		if (threatLine(liveHeads)) {
			Draw.text(font, summary, (panelWidth - font.a(summary)) / 2, PAD_Y, -1, shadow);
		}
		int startX = (panelWidth - gridW) / 2;
		int i = 0;
		for (Map.Entry<Character, List<TabRow>> team : teams.entrySet()) {
			int cx = startX + (i % perLine) * (cardW + CARD_GAP);
			int cy = top + (i / perLine) * (cardH + CARD_GAP);
			// A soft dark card with a thin team-colored bar on top.
			Draw.roundedRect(cx, cy, cx + cardW, cy + cardH, Math.min(3, config.cornerRadius), ROW_STRIPE);
			avp.a(cx, cy, cx + cardW, cy + 2, 0xff000000 | teamRgb(team.getKey()));
			int y = cy + 3 + 2; // below the color bar + top pad
			int rowIndex = 0;
			for (TabRow row : team.getValue()) {
				rowIndex++;
				int x = cx + 4;
				// rowIndex is 1-based here, so the 2nd, 4th and later even rows are striped, as in
				// the table.
				if (config.rowStripes && rowIndex % 2 == 0) {
					avp.a(cx + 1, y - 1, cx + cardW - 1, y + ROW_HEIGHT - 2, ROW_STRIPE);
				}
				int band = config.highlightFor(row.self, row.partyMember, row.inParty);
				if (band != 0) {
					Draw.roundedRect(cx + 1, y - 1, cx + cardW - 1, y + ROW_HEIGHT - 2, 2, band);
				}
				if (row.inParty && "HIGHLIGHT".equals(config.partyRows)) {
					avp.a(cx, y - 1, cx + 2, y + ROW_HEIGHT - 2, Draw.ACCENT);
				}
				// One info line per player: [head] name ... stats at the card edge.
				if (heads) {
					drawHead(liveHeads ? skinOf(row.uuid) : bmz.a(), x, y);
					x += HEAD + 2;
				}
				Draw.text(font, row.cell(Column.NAME), x, y, -1, shadow);
				String stats = cardStats(row);
				Draw.text(font, stats, cx + cardW - 4 - font.a(stats), y, -1, shadow);
				y += ROW_HEIGHT;
			}
			i++;
		}
		bfl.F();
		return new int[] {Math.round(left0), config.tabY,
				Math.round(panelWidth * scale), Math.round(panelHeight * scale)};
	}

	private boolean threatLine(boolean live) {
		// The ranked notice always gets the line.
		if (rankedSoon(live)) {
			return true;
		}
		// Otherwise the summary, when enabled and not in ranked mode.
		return config.showThreat && (live ? mode() : previewMode) != GameMode.RANKED;
	}

	private boolean rankedSoon(boolean live) {
		return (live ? mode() : previewMode) == GameMode.RANKED && !flags.allowed("ranked_live");
	}

	// The line above the table: the ranked notice while ranked isn't live, the lobby summary
	// otherwise.
	private String summaryText(boolean live, List<TabRow> rows) {
		return rankedSoon(live) ? "\u00a7e" + I18n.t("ranked.soon_tab") : TabModel.summary(rows);
	}

	void useTimers(TimersHud t) {
		this.timers = t;
	}

	// The server's header or footer lines off the real tab list, at most 4 non-blank ones.
	// The preview has no tab to read and gets sample lines instead.
	private List<String> serverLines(boolean header, boolean live) {
		List<String> out = new ArrayList<>();
		if (!live) {
			if (previewMode == GameMode.RANKED) {
				if (header) {
					out.add("\u00a7cRanked \u00a76Bedwars \u00a7fLobby");
				} else {
					out.add("\u00a7fDiscord: \u00a76/discord   \u00a7fPlayers: \u00a7642   "
							+ "\u00a7fStore: \u00a76/store");
					out.add("\u00a7ccompmc.net");
				}
				return out;
			}
			out.add(header ? "\u00a7bYou are playing on \u00a7e\u00a7lMC.HYPIXEL.NET"
					: "\u00a7aRanks, Boosters & MORE! \u00a7c\u00a7lSTORE.HYPIXEL.NET");
			return out;
		}
		// Header/footer are the eu-typed fields of the tab list overlay.
		try {
			Object tabList = ave.A().q.h();
			List<eu> texts = new ArrayList<>();
			// The header/footer split relies on the order getDeclaredFields returns. Java does not
			// specify that order.
			for (java.lang.reflect.Field f : tabList.getClass().getDeclaredFields()) {
				if (eu.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					texts.add((eu) f.get(tabList));
				}
			}
			// Fewer than two text fields means the header and footer can't be told apart, so
			// nothing is shown.
			if (texts.size() < 2) {
				return out;
			}
			// The second field holds the header, the first the footer.
			eu text = header ? texts.get(1) : texts.get(0);
			if (text == null) {
				return out;
			}
			for (String line : text.d().split("\n")) {
				// A line of pure color codes carries nothing but hurts alignment -- cut it.
				if (!ChatText.strip(line).trim().isEmpty()) {
					// Blank lines don't count toward the 4. The loop stops as soon as the 4th kept
					// line is added.
					out.add(line);
				}
				if (out.size() >= 4) {
					break;
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Mapping hiccup -- no header lines rather than breaking the tab.
		}
		return out;
	}

	// All header/footer lines straight off the real tab list, unfiltered.
	static List<String> tabTextNow() {
		List<String> out = new ArrayList<>();
		try {
			Object tabList = ave.A().q.h();
			for (java.lang.reflect.Field f : tabList.getClass().getDeclaredFields()) {
				if (eu.class.isAssignableFrom(f.getType())) {
					f.setAccessible(true);
					eu text = (eu) f.get(tabList);
					if (text != null) {
						// Unlike serverLines, blank lines are kept and there is no limit, in field
						// order.
						Collections.addAll(out, text.d().split("\n"));
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Mapping hiccup -- an empty result beats a broken capture.
		}
		return out;
	}

	private jy skinOf(UUID uuid) {
		bdc info = lobby.info(uuid);
		// The UUID is passed to Skins only when it is version 4. Other versions go by name alone.
		if (info != null && info.e()) {
			return info.g(); // the tab entry's own loaded skin
		}
		// Otherwise look the skin up by the player's name.
		for (LobbyPlayer p : lobby.players()) {
			if (p.uuid.equals(uuid)) {
				// Reached only when info has no loaded skin. If the UUID is not in the lobby
				// either, the result can be null and drawHead draws nothing.
				return Skins.of(p.name, uuid.version() == 4 ? uuid : null,
						nickVerdict(p) == NickDetector.Verdict.NICKED);
			}
		}
		// Last resort: whatever the tab entry has.
		return info == null ? null : info.g();
	}

	private static void drawHead(jy skin, int x, int y) {
		if (skin == null) {
			return;
		}
		// The color is reset to white first so an earlier tint does not color the head.
		ave.A().P().a(skin);
		bfl.c(1, 1, 1, 1);
		bfl.l();
		// Face + hat layers, 8x8 px each on a 64x64 texture (hat at u+32).
		avp.a(x, y - 1, 8f, 8f, 8, 8, HEAD, HEAD, 64f, 64f);
		avp.a(x, y - 1, 40f, 8f, 8, 8, HEAD, HEAD, 64f, 64f);
	}

	private TabModel.Lookup lookup() {
		return new TabModel.Lookup() {
			@Override
			public PlayerResult result(UUID uuid) {
				return stats.result(uuid);
			}

			@Override
			public NickDetector.Verdict nick(LobbyPlayer player) {
				return nickVerdict(player);
			}

			@Override
			public int gamesToday(LobbyPlayer player) {
				return encounters.applyAsInt(player);
			}

			@Override
			public List<UrchinTag> urchinTags(LobbyPlayer player) {
				return TabOverlay.this.urchinTags(player);
			}

			@Override
			public PersonalTags.Tag personalTag(LobbyPlayer player) {
				return TabOverlay.this.personalTag(player);
			}

			@Override
			public boolean inParty(LobbyPlayer player) {
				return party.contains(player.name);
			}

			@Override
			public String duelKind() {
				return lobby.duelKind();
			}

			@Override
			public String badge(LobbyPlayer player) {
				return flags.badge(player.uuid);
			}

			@Override
			public String verifiedCheat(LobbyPlayer player) {
				return flags.verifiedCheat(player.name);
			}

			@Override
			public boolean hideStats(LobbyPlayer player) {
				// Stats are hidden for my own row in streamer mode and for anyone the lobby marks
				// anonymous.
				return (player.self && config.streamerMode) || lobby.anonymous(player.uuid);
			}

			@Override
			public RbwStats rbw(LobbyPlayer player) {
				return rbw == null ? null : rbw.get(player.name);
			}

			@Override
			public String flaggerLabel(LobbyPlayer player) {
				// No flagger labels in the ranked hub.
				String base = flagger == null || inRankedHub() ? ""
						: flagger.label(player.uuid, player.name);
				// Joins with one space only when both parts are set: "a" and "b" give "a b", ""
				// and "b" give "b".
				String extra = tabExtra.apply(player);
				return extra.isEmpty() ? base
						: base.isEmpty() ? extra : base + " " + extra;
			}
		};
	}

	// Extra labels another feature wants appended after the flagger label. Default: none.
	private Function<LobbyPlayer, String> tabExtra = p -> "";

	void useTabExtra(Function<LobbyPlayer, String> f) {
		this.tabExtra = f;
	}

	// With the remote switch off, nick detection is off too.
	NickDetector.Verdict nickVerdict(LobbyPlayer player) {
		if (!flags.allowed("nick_detection")) {
			return NickDetector.Verdict.UNKNOWN;
		}
		// The replay's own verdict outranks every guess from stats.
		Boolean replayNick = lobby.replayNicked(player);
		if (replayNick != null) {
			// A nicked answer from the replay is final for any UUID version.
			if (replayNick) {
				return NickDetector.Verdict.NICKED;
			}
			// A not-nicked answer is trusted only for version-4 UUIDs.
			return player.uuid.version() == 4 ? NickDetector.Verdict.NOT_NICKED
					: NickDetector.Verdict.UNKNOWN;
		}
		PlayerResult r = stats.result(player.uuid);
		// "unavailable" means the stats service is down, which is no evidence either way.
		Boolean notFound = r == null || "unavailable".equals(r.status) ? null : r.isNotFound();
		// notFound is three-way: true or false from the stats, or null when there is no answer or
		// the service is unavailable.
		return nicks.verdict(player.uuid, notFound, stats.mojang(player.name));
	}

	// My own tag on this player.
	PersonalTags.Tag personalTag(LobbyPlayer player) {
		return personal.get(personalKey(player), player.name);
	}

	// Keyed by name for nicked players, by UUID otherwise.
	String personalKey(LobbyPlayer player) {
		// The key follows the verdict, so a tag saved under a name key is not found by UUID once
		// the verdict changes.
		return nickVerdict(player) == NickDetector.Verdict.NICKED
				? PersonalTags.nameKey(player.name) : player.uuid.toString();
	}

	void usePersonalTags(PersonalTags tags) {
		this.personal = tags;
		// saved mid-lobby -> the table shows it on the next frame
		invalidate();
	}

	void useUrchin(UrchinRepository repo) {
		this.urchin = repo;
	}

	// Whether Urchin tags are still loading for these players.
	boolean tagsPending(List<LobbyPlayer> players) {
		if (urchin == null) {
			return false;
		}
		List<String> ids = new ArrayList<>();
		for (LobbyPlayer p : players) {
			// Urchin is queried by the dashed UUID string.
			ids.add(p.uuid.toString());
		}
		return urchin.waitingFor(ids);
	}

	List<UrchinTag> urchinTags(LobbyPlayer player) {
		return urchin.tags(player.uuid.toString());
	}

	// Whether a game is running right now.
	private BooleanSupplier inGame = () -> true;

	void useInGame(BooleanSupplier s) {
		this.inGame = s;
	}

	// Ranked mode, outside a replay and outside a game.
	private boolean inRankedHub() {
		// Ranked mode counts as the hub only outside a replay and outside a running game.
		return mode() == GameMode.RANKED && !lobby.inReplay() && !inGame.getAsBoolean();
	}

	void useEncounters(ToIntFunction<LobbyPlayer> source) {
		encounters = source;
	}
}
