package fr.elnonia.game;

import fr.elnonia.core.chat.TeamUpgrades;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.BedStatus;
import fr.elnonia.core.lobby.HeightLimits;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL11;

import unnamed.a;
import unnamed.afh;
import unnamed.afi;
import unnamed.amv;
import unnamed.amy;
import unnamed.auh;
// The block hit type: auh.a.b in an expression would name the field a, not the type.
import static unnamed.auh.a.b;
import unnamed.avc;
import unnamed.ave;
import unnamed.avn;
import unnamed.avp;
import unnamed.bdc;
import unnamed.bde;
import unnamed.bfd;
import unnamed.bfl;
import unnamed.bfx;
import unnamed.biu;
import unnamed.bms;
import unnamed.bmz;
import unnamed.bnq;
import unnamed.cj;
import unnamed.eu;
import unnamed.fb;
import unnamed.jy;
import unnamed.og;
import unnamed.wn;
import unnamed.xo;
import unnamed.yo;
import unnamed.zw;
import unnamed.zx;
import unnamed.zy;

/**
 * The in-match BedWars panels (team, base direction, build height, upgrades,
 * ender chest and team chest) and the state they are drawn from: sidebar map
 * parsing, chest snapshots, the height-limit learner with its in-world
 * overlay, and teammate gear/health tracking.
 */
final class GamePanels {

    private final LookoutConfig config;
    private final LobbyReader lobby;
    /** True while actually playing a game (not waiting in pre-game). */
    private final BooleanSupplier inGame;

    GamePanels(LookoutConfig config, LobbyReader lobby, BooleanSupplier inGame) {
        this.config = config;
        this.lobby = lobby;
        this.inGame = inGame;
    }

    /** Everything derived during a match - cleared on world change. */
    final TeamUpgrades upgrades = new TeamUpgrades();
    private zx[] ender;
    private zx[] teamChest;
    private Object lastContainer;
    private afh openedBlock;

    /** One-line dump of the derived state, for debugging. */
    String debugLine() {
        ave mc = ave.A();
        String open = "-";
        if (mc.h != null && mc.h.bk instanceof xo) {
            og inv = ((xo) mc.h.bk).e();
            open = inv.e_() + " / " + inv.f_().getClass().getSimpleName();
        }
        return "§7beds: §f" + teamsNow().size() + "§7 teams | ender: §f" + (ender != null)
                + "§7 | team chest: §f" + (teamChest != null) + "§7 | in game: §f" + inBedwarsGame()
                + "§7 | upgrades: §f" + upgrades.upgrades().size()
                + "§7 | open: §f" + open
                + "\n§7height: §f" + heights().limit() + "§7 | map: §f" + heights().map()
                + "§7 | overlay: §f" + config.heightOverlay + "§7 | tinted: §f" + limitBlocks.size();
    }

    /**
     * Clears per-match state. Learned heights, the tint layer, the announced map and the duel flag
     * survive. The tint layer resets in scanLimitLayer when the world object changes, and chat
     * lines reset the map and duel flag.
     */
    void onWorldChange() {
        pending.clear();
        base = null;
        baseIsBed = false;
        ironAlerted = false;
        gameTicks = 0;
        upgrades.reset();
        gear.clear();
        ender = null;
        teamChest = null;
    }

    void tick() {
        ave mc = ave.A();
        if (mc.h == null) {
            return;
        }

        watchDeposit(mc);

        if (mc.h != null && mc.f != null) watchHeight(mc);
        if (mc.h != null && mc.f != null) watchBase(mc);

        if (mc.h == null || !(mc.h.bk instanceof xo)) {
            return;
        }
        og inv = ((xo) mc.h.bk).e();
        eu name = inv.f_();
        String key = name instanceof fb ? ((fb) name).i() : "";

        // Identify the container by its lang key, its raw name, or its
        // stripped title (English or translated).
        String title = a.a(name.c()).trim();
        String raw = inv.e_() == null ? "" : inv.e_();
        // Ender chest is decided first, so a container matching both tests counts as the ender
        // chest. Team chest counts only inside a BedWars game.
        boolean isEnder = key.equals("container.enderchest")
                || raw.equals("container.enderchest")
                || title.equalsIgnoreCase("Ender Chest")
                || title.equalsIgnoreCase(bnq.a("container.enderchest"));
        boolean isTeam = !isEnder && inBedwarsGame()
                && (key.startsWith("container.chest")
                || raw.startsWith("container.chest")
                || title.equalsIgnoreCase("Chest") || title.equalsIgnoreCase("Large Chest")
                || title.equalsIgnoreCase(bnq.a("container.chestDouble"))
                || title.equalsIgnoreCase(bnq.a("container.chest"))
                || title.toLowerCase(Locale.ROOT).contains("team chest"));

        // Otherwise fall back to the block under the crosshair, checked once
        // per new container, because titles are plain text a server writes itself.
        if (mc.h.bk != lastContainer) {
            lastContainer = mc.h.bk;
            // The crosshair block is read only when a new container object appears. Looking away
            // while it stays open keeps the first answer.
            openedBlock = blockLookedAt(mc);
        }
        if (!isEnder && !isTeam && openedBlock != null) {
            isEnder = openedBlock == afi.bQ;
            isTeam = !isEnder && inBedwarsGame()
                    && (openedBlock == afi.ae || openedBlock == afi.cg);
        }
        if (!isEnder && !isTeam) {
            return;
        }

        // Replaces the previous snapshot wholesale on every tick the container is open, empty
        // slots included.
        zx[] copy = new zx[inv.o_()];
        for (int i = 0; i < copy.length; i++) {
            zx s = inv.a(i);
            copy[i] = s == null ? null : s.k();
        }
        if (isEnder) {
            ender = copy;
        } else {
            teamChest = copy;
        }
    }

    // =========================================================================
    // Height learner: remembers the build-height limit per map, learned from
    // the player's own placements and from the server's chat lines, and shares
    // what it learns with the party.
    // =========================================================================

    private Runnable save = () -> {};
    /** Scoreboard server id -> map name, for when the map line is missing. */
    private final Map<String, String> mapByServer = new HashMap<>();

    /** A block placement awaiting confirmation from the world. */
    private static final class Placed {
        final cj pos;
        final afh block;
        final long at;
        boolean seen;

        Placed(cj pos, afh block, long at) {
            this.pos = pos;
            this.block = block;
            this.at = at;
        }
    }

    private final List<Placed> pending = new ArrayList<>();
    private long lastPlaceAt;
    private long limitLineAt;
    private int lastPlaceY;

    /** Persistence hook for learned heights. */
    void useSave(Runnable save) {
        this.save = save;
    }

    private Supplier<Map<String, Integer>> sharedHeights = Collections::emptyMap;
    private BiConsumer<String, Integer> shareHeight = (m, l) -> {};
    private Map<String, Integer> sharedSeen;

    /** Party wiring: who else knows the height of this map. */
    void useShared(Supplier<Map<String, Integer>> shared, BiConsumer<String, Integer> share) {
        sharedHeights = shared;
        shareHeight = share;
    }

    private HeightLimits heights;

    private HeightLimits heights() {
        if (heights == null) {
            heights = new HeightLimits(config.heightLimits);
            // Built once, on first use, from the saved config. The bundled list is added when the
            // resource exists. A missing resource or a read error leaves only the saved values.
            try (InputStream in = GamePanels.class.getResourceAsStream(
                    "/lookout/heights/hypixel.properties")) {
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        buf.write(chunk, 0, n);
                    }
                    // Bundled heights shipped with the mod.
                    heights.useBundled(HeightLimits.parseList(
                            new String(buf.toByteArray(), StandardCharsets.UTF_8)));
                }
            } catch (IOException ignored) {}
        }
        return heights;
    }

    private void learned() {
        // Persisted on every learn. Only a value learned here, and only when the map is known, is
        // shared with the party.
        config.heightLimits = heights().save();
        save.run();
        // Share what was learned here with the party.
        Integer mine = heights().learnedHere();
        if (mine != null && heights().map() != null) {
            shareHeight.accept(heights().map(), mine);
        }
    }

    private static final Pattern MAP_LINE = Pattern.compile("^Map: (.+)$");
    /**
     * Matches three two-digit groups separated by slashes, then whitespace, then a single token
     * that is taken as the server id.
     */
    private static final Pattern SERVER_LINE = Pattern.compile("^\\d{2}/\\d{2}/\\d{2}\\s+(\\S+)$");

    /** Host part of the height key: the network, or the raw server address. */
    private String serverHost() {
        bde data = ave.A().D();
        String ip = data != null && data.b != null ? data.b.toLowerCase(Locale.ROOT) : "";
        // Ranked mode or a matching address puts all such servers under one host, and duel matches
        // get their own key.
        boolean compmc = lobby.mode() == GameMode.RANKED
                || ip.contains("compmc") || ip.contains("rankedbw");
        if (compmc) {
            return duel ? "compmc-duel" : "compmc";
        }
        // Any address containing "hypixel" shares one key. Other servers are keyed by their
        // lowercased address, which is empty when none is known.
        return ip.contains("hypixel") ? "hypixel" : ip;
    }

    private String mapKey(ave mc) {
        String map = mapName();
        return HeightLimits.key(serverHost(), map);
    }

    /** The current match's map, or null. On compmc servers the map announced
     * in chat wins; otherwise the sidebar's "Map:" line is read (ASCII-stripped),
     * falling back to the map last seen for the same server id, then to the
     * last map seen at all. */
    String mapName() {
        // On compmc hosts a map announced in chat overrides the sidebar.
        if (chatMap != null && serverHost().startsWith("compmc")) {
            return chatMap;
        }
        String serverId = null;
        String map = null;
        for (String l : lobby.sidebar()) {
            // Formatting codes and every character outside printable ASCII are stripped first, so
            // decorated sidebar lines still match. The last matching line wins.
            String plain = a.a(l).replaceAll("[^\\x20-\\x7E]", "").trim();
            Matcher m = MAP_LINE.matcher(plain);
            if (m.matches()) {
                map = m.group(1).trim();
            }
            m = SERVER_LINE.matcher(plain);
            if (m.matches()) {
                serverId = m.group(1);
            }
        }
        // A map read from the sidebar updates both fallbacks. Without a map line, the map
        // remembered for this server id is used, then the last map seen anywhere, which may be
        // null.
        if (map != null) {
            lastMap = map;
            if (serverId != null) {
                mapByServer.put(serverId, map);
            }
        } else if (serverId != null && mapByServer.containsKey(serverId)) {
            map = mapByServer.get(serverId);
        } else {
            map = lastMap;
        }
        return map;
    }

    private String lastMap;

    /** Learns the build limit of the current map from the player's placements
     * and keeps the limit-layer overlay up to date. */
    private void watchHeight(ave mc) {
        HeightLimits h = heights();
        // Pick up the party's shared heights whenever they change.
        Map<String, Integer> shared = sharedHeights.get();
        // Compared by identity. The party map is picked up only when the supplier returns a
        // different map object, not when the same map is changed in place.
        if (shared != sharedSeen) {
            sharedSeen = shared;
            h.useShared(shared);
        }
        String key = mapKey(mc);
        // Placements made outside a BedWars game are dropped, not kept for later.
        if (!inBedwarsGame()) {
            // Nothing is learned outside a BedWars game.
            pending.clear();
            return;
        }
        h.enterMap(key);

        scanLimitLayer(mc, h.limit());

        long now = System.currentTimeMillis();
        // Each pending placement ends one of three ways. If the block appeared and stayed past 2.5
        // s, it counts as allowed. If it appeared and then turned to air within 1.5 s, it counts
        // as refused. If it never appeared within 0.6 s, it is dropped and nothing is learned.
        Iterator<Placed> it = pending.iterator();
        while (it.hasNext()) {
            Placed p = it.next();
            afh at = mc.f.p(p.pos).c();
            if (at == p.block) {
                p.seen = true;
                Integer lim = h.limit();
                if (lim != null && p.pos.o() == lim
                        && config.heightOverlay && limitBlocks.size() < 4096) {
                    limitBlocks.add(p.pos);
                }
                // The block stayed: unless a limit line came after it was
                // placed, its height is allowed.
                if (now - p.at > 2500) {
                    // If a limit line is stamped after this placement, the block is not counted as
                    // proof that its height is allowed.
                    if (limitLineAt < p.at && h.kept(p.pos.o())) {
                        learned();
                    }
                    it.remove();
                }
                continue;
            }
            if (p.seen && at == afi.a) {
                // The block vanished soon after it appeared: the server refused it.
                if (now - p.at <= 1500 && !mc.t.ai.d() && h.refused(p.pos.n(), p.pos.o(), p.pos.p())) {
                    learned();
                }
                it.remove();
                continue;
            }
            // Unresolved entries expire: after 600 ms if never seen, after 2500 ms once seen.
            if (now - p.at > (p.seen ? 2500 : 600)) {
                it.remove();
            }
        }

        // Start watching a new placement: only block items aimed at a block.
        if (mc.m == null && mc.t.ag.d()) {
            zx held = mc.h.bA();
            auh hit = mc.s;
            if (held != null && held.b() instanceof yo
                    && hit != null && hit.a == b) {
                cj target = hit.a().a(hit.b);
                // At most 8 placements are tracked at once, and a position already pending is not
                // added again. A held button therefore does not queue the same spot every tick.
                if (mc.f.d(target) && pending.size() < 8) {
                    for (Placed p : pending) {
                        if (p.pos.equals(target)) {
                            return;
                        }
                    }
                    pending.add(new Placed(target, ((yo) held.b()).d(), now));
                    // chat() uses these two values to tie a limit message arriving within 1.5 s to
                    // this placement.
                    lastPlaceAt = now;
                    lastPlaceY = target.o();
                    return;
                }
            }
        }
    }

    private static final Pattern BUILD_ABOVE =
            Pattern.compile("(?i)build above y\\s*=\\s*(\\d+)");

    // Map name announced in chat, for servers whose sidebar has no map line.
    private String chatMap;
    private boolean duel;      // current match was started as a duel

    /** Chat lines that announce the next match's map. */
    private static final Pattern WON_VOTE = Pattern.compile("^(.{1,40}) won the vote!$");
    private static final Pattern SENDING = Pattern.compile("^Sending you to (.{1,40})\\.\\.\\.$");
    private static final Pattern DUEL_START = Pattern.compile("^Starting duel vs .+ on (.{1,40})\\.\\.\\.$");

    void serverLine(String plain) {
        // Announcement lines never contain a colon, and they are matched whole after trimming.
        if (plain == null || plain.contains(":")) {
            return;
        }
        String t = plain.trim();
        // The duel line is tested first and is the only one that sets duel. A vote line or a
        // "Sending you to" line clears it.
        Matcher m = DUEL_START.matcher(t);
        if (m.matches()) {
            duel = true;
            chatMap = m.group(1).trim();
            return;
        }
        // "Match Found!" clears the announced map, so a stale one is not used before the next
        // announcement.
        if (t.equals("Match Found!")) {
            duel = false;                 // new match: the previous map no
            chatMap = null;               // longer applies
            return;
        }
        m = WON_VOTE.matcher(t);
        if (!m.matches()) {
            m = SENDING.matcher(t);
        }
        if (m.matches()) {
            duel = false;
            chatMap = m.group(1).trim();
        }
    }

    boolean inDuel() {
        return duel;
    }

    /** Server chat lines that tell the height limit. */
    void chat(String plain) {
        if (plain == null) {
            return;
        }
        // "build above y = N": the limit, stated.
        Matcher above = BUILD_ABOVE.matcher(plain);
        // Lines containing a colon are skipped, so a "name: text" line that quotes the phrase
        // cannot set the limit.
        if (!plain.contains(":") && above.find()) {
            int n = Integer.parseInt(above.group(1));
            long now = System.currentTimeMillis();
            // Worked example: a placement at y=100 less than 1.5 s ago, followed by "build above y
            // = 100" (or any value of 100 or more), yields 99.
            if (now - lastPlaceAt <= 1500 && n >= lastPlaceY) {
                // Just refused a placement at or below the stated value:
                // the limit is below that placement.
                n = lastPlaceY - 1;
            }
            // Stamped before the limit is recorded, so pending placements older than this line are
            // never later counted as kept.
            limitLineAt = now;
            if (heights().toldExact(serverHost(), n)) {
                learned();
            }
            return;
        }
        // Otherwise, any height/limit message right after a placement.
        if (plain.contains(":")
                || System.currentTimeMillis() - lastPlaceAt > 1500) {
            return;
        }
        String low = plain.toLowerCase(Locale.ROOT);
        if (!(low.contains("height") && (low.contains("limit")
                || low.contains("build") || low.contains("place")))) {
            return;
        }
        limitLineAt = System.currentTimeMillis();
        if (heights().told(lastPlaceY)) {
            learned();
        }
    }

    /** Compact height readout: icon + {@code label 90}, or with "Two lines" a
     * small caption above the number. Blocks left are green over 5, yellow
     * 3-5, red below; "?" while the limit is unknown. Returns its drawn rect
     * (store coords). */
    private int[] drawHeight(int sw, int sh, boolean demo) {
        ave mc = ave.A();
        avn font = CleanFont.of("height");
        Integer limit = demo ? Integer.valueOf(104) : heights().limit();
        int feet = demo || mc.h == null ? 99 : (int) Math.floor(mc.h.t);
        String words = config.heightLabel.trim().isEmpty()
                ? I18n.t("height.label_default") : config.heightLabel.trim();

        String left;
        if (limit == null) {
            left = "§7?";
        } else {
            // Counts blocks left above the feet. A limit of 104 with feet at 99 gives 5, shown
            // yellow. 6 and up is green, 3..5 yellow, 2 and below red. A negative count shows as
            // 0.
            int n = limit - feet;
            left = (n > 5 ? "§a" : n > 2 ? "§e" : "§c") + Math.max(0, n);
        }
        boolean two = "TWO_LINES".equals(config.heightStyle);
        String first, second;
        if (two) {
            first = "§7" + words;
            second = limit == null ? "§7" + I18n.t("height.unknown") : left;
        } else {
            first = "§7" + words + " " + left;
            second = "";
        }

        int pad = 4;
        int iconW = config.heightIcon ? 14 : 0;
        int lines = second.isEmpty() ? 1 : 2;
        // Unscaled size. A 40px label with the icon gives 4+14+40+4 = 62 wide. The height is
        // 4+10+4-1 = 17 for one line and 27 for two.
        int bw = pad + iconW + Math.max(font.a(first), font.a(second)) + pad;
        int bh = pad + lines * 10 + pad - 1;

        // heightScale is a percentage: 150 turns a 62x17 panel into 93x26 after rounding.
        float k = config.heightScale / 100.0f;
        int w = Math.round(bw * k);
        int h = Math.round(bh * k);
        // Default: right edge, a third down the screen.
        int x = config.heightX < 0 ? sw - w - 4 : Math.min(config.heightX, sw - w);
        int y = config.heightY < 0 ? sh / 3 : Math.min(config.heightY, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("height"));
        if (config.heightIcon) {
            item(new zx(afi.au), pad, (bh - 12) / 2, 12);
        }
        Draw.hud(font, first, pad + iconW, pad, -1, config.textShadow);
        if (!second.isEmpty()) {
            Draw.hud(font, second, pad + iconW, pad + 10, -1, config.textShadow);
        }
        bfl.F();
        return new int[]{x, y, w, h};
    }

    // =========================================================================
    // Base direction - a compass-style arrow toward the player's bed, or the
    // spawn point while no bed has been found.
    // =========================================================================

    private double[] base;
    private int gameTicks;
    private boolean baseIsBed;

    /** Searches once a second during the first minute of a match for the bed
     * nearest the player; until one is found, the first position seen is used. */
    private void watchBase(ave mc) {
        if (!inBedwarsGame()) {
            return;
        }
        gameTicks++;
        // Scans once every 20 ticks from tick 20 to tick 1200 of the match (60 scans) and stops
        // for good once a bed is found. Each scan reads 65x65x17 = 71,825 blocks.
        if (baseIsBed || gameTicks < 20 || gameTicks % 20 != 0 || gameTicks > 1200) {
            return;
        }
        if (mc.h.v() || mc.h.ax()) {
            return;
        }
        cj me = new cj(mc.h);
        cj best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -32; dx <= 32; dx++) {
            for (int dz = -32; dz <= 32; dz++) {
                for (int dy = -8; dy <= 8; dy++) {
                    cj p = me.a(dx, dy, dz);
                    if (mc.f.p(p).c() == afi.C) {
                        // Squared distance is enough for comparing, and dy weighs the same as dx
                        // and dz.
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d < bestD) {
                            bestD = d;
                            best = p;
                        }
                    }
                }
            }
        }
        if (best != null) {
            // Centered on the block in x/z, so distance is measured to the middle of the bed
            // block.
            base = new double[]{best.n() + 0.5, best.o(), best.p() + 0.5};
            baseIsBed = true;
        } else if (base == null) {
            base = new double[]{mc.h.s, mc.h.t, mc.h.u};
        }
    }

    /** Base compass: a dark dial with an arrow along the bearing to the base
     * (a bed icon once home), plus title and distance. Returns its drawn rect. */
    private int[] drawBase(int sw, int sh, boolean demo) {
        ave mc = ave.A();
        avn font = CleanFont.of("base");

        // Demo values are kept when there is no base or no player.
        double angle = 30.0;   // demo bearing
        int dist = 42;
        if (!demo && base != null && mc.h != null) {
            double dx = base[0] - mc.h.s;
            double dz = base[2] - mc.h.u;
            // Horizontal distance only; the height difference is ignored.
            dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // Bearing in degrees. dx=0, dz=10 gives 0. dx=-10, dz=0 gives 90. dx=10, dz=0 gives
            // -90. mc.h.y is subtracted before the up-pointing arrow is rotated.
            double toBase = Math.toDegrees(Math.atan2(-dx, dz));
            angle = toBase - mc.h.y;
        }
        // Under 6 blocks, the arrow is replaced by the bed icon and the home label.
        boolean home = dist < 6;
        String text = home ? "§a" + I18n.t("base.home") : "§f" + dist + "m";
        String title = "§7" + I18n.t("base.title");

        final int dial = 18;
        final int textX = dial + 8;
        int bw = textX + Math.max(font.a(title), font.a(text)) + 4;
        int bh = dial + 8;

        float k = config.baseScale / 100.0f;
        int w = Math.round(bw * k);
        int h = Math.round(bh * k);
        int x = config.baseX < 0 ? sw / 2 - w / 2 : Math.min(config.baseX, sw - w);
        int y = config.baseY < 0 ? 40 : Math.min(config.baseY, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("base"));

        float cx = 13f, cy = 13f;     // dial center
        Draw.roundedRect(4, 4, dial + 4, dial + 4, 9, 0x40000000);
        if (home) {
            item(new zx(zy.ba), 5, 5, 16);
        } else {
            bfl.E();
            bfl.b(cx, cy, 0);
            bfl.b((float) angle, 0, 0, 1);
            arrow(0xff000000 | baseColor());
            bfl.F();
        }

        Draw.hud(font, title, textX, 4, -1, config.textShadow);
        Draw.hud(font, text, textX, 14, -1, config.textShadow);
        bfl.c(1f, 1f, 1f, 1f);

        bfl.F();
        return new int[]{x, y, w, h};
    }

    /** Base arrow tint: the accent color, a palette entry "0".."7", or
     * otherwise the player's own team color from the lobby player list. */
    private int baseColor() {
        String c = config.baseColor;
        if ("ACCENT".equals(c)) {
            return Draw.ACCENT & 0x00ffffff;
        }
        if (c != null && c.matches("[0-7]")) {
            return OVERLAY_RGB[c.charAt(0) - '0'];
        }
        for (LobbyPlayer p : lobby.players()) {
            // Skips other players, and own entries with no color or white. The first own entry
            // with another color decides, and a non-hex code falls back to the accent.
            if (!p.self || p.teamColor == 'f' || p.teamColor == 0) {
                continue;
            }
            int i = "0123456789abcdef".indexOf(Character.toLowerCase(p.teamColor));
            if (i >= 0) {
                // Maps the 16-color chat index to RGB. Bit 3 adds 85 to every channel, and bits
                // 2/1/0 add 170 to red/green/blue. 'c' (12) gives 255, 85, 85 = 0xFF5555.
                int j = ((i >> 3) & 1) * 85;    // vanilla color index -> RGB
                int r = j + ((i >> 2) & 1) * 170;
                int g = j + ((i >> 1) & 1) * 170;
                int b = j + (i & 1) * 170;
                // Index 6 would come out as 0xAAAA00; the extra 85 on red makes it 0xFFAA00.
                if (i == 6) {
                    r += 85;                // gold
                }
                return (r << 16) | (g << 8) | b;
            }
            break;
        }
        return Draw.ACCENT & 0x00ffffff;
    }

    /** Flat two-tone arrow pointing up, centered on the origin, in the given
     * ARGB color (right half shaded darker). */
    private static void arrow(int argb) {
        float alpha = (argb >>> 24) / 255f;
        float r = ((argb >> 16) & 255) / 255f;
        float g = ((argb >> 8) & 255) / 255f;
        float b = (argb & 255) / 255f;
        bfx tess = bfx.a();
        bfd wr = tess.c();
        bfl.l();
        bfl.x();
        bfl.a(770, 771, 1, 0);
        wr.a(4, bms.f);   // TRIANGLES
        // Two triangles share the tip (0,-7) and the notch (0,3). The left half is full color and
        // the right half is at 70% brightness; up is -y.
        wr.b(0, -7, 0).a(r, g, b, alpha).d();
        wr.b(-5, 6, 0).a(r, g, b, alpha).d();
        wr.b(0, 3, 0).a(r, g, b, alpha).d();
        wr.b(0, -7, 0).a(r, g, b, alpha).d();
        wr.b(0, 3, 0).a(r * 0.7f, g * 0.7f, b * 0.7f, alpha).d();
        wr.b(5, 6, 0).a(r * 0.7f, g * 0.7f, b * 0.7f, alpha).d();
        tess.b();
        bfl.w();
    }

    // =========================================================================
    // Build-height tinting - player-placed blocks in the layer at the current
    // limit are tinted in the world, outward faces only.
    // =========================================================================

    /** RGB of each palette color: red, orange, yellow, green, aqua, blue,
     * purple, white. */
    static final int[] OVERLAY_RGB = {0xFF3B3B, 0xFF9A2E, 0xFFE14A, 0x55FF55, 0x55FFFF, 0x4D7CFF, 0xC15CFF, 0xFFFFFF};
    /** The same palette with dark gray in place of white. */
    static final int[] HEIGHT_RGB = {0xFF3B3B, 0xFF9A2E, 0xFFE14A, 0x55FF55, 0x55FFFF, 0x4D7CFF, 0xC15CFF, 0x1E1E1E};
    private final Set<cj> limitBlocks = new LinkedHashSet<>();
    private int overlayTick;

    /** Blocks players can place; anything else first seen in the layer is
     * map structure. */
    private static boolean placeable(afh b) {
        return b == afi.L || b == afi.cu || b == afi.cz
                || b == afi.w || b == afi.cG || b == afi.bH
                || b == afi.f || b == afi.r || b == afi.s
                || b == afi.bM || b == afi.au
                || b == afi.Z || b == afi.v;
    }

    private final Set<Long> mapLayer = new HashSet<>();
    private final Set<Long> layerChunks = new HashSet<>();
    private Object layerWorld;
    private Integer layerY;
    private long layerSince;

    /** Collects the non-structure blocks in the layer at the limit from the
     * loaded chunks around the player: nearby chunks every other tick, all in
     * view distance every tenth tick. */
    private void scanLimitLayer(ave mc, Integer limit) {
        overlayTick++;
        // With no known limit or with the overlay off, the tint lists are emptied. The structure
        // memory is kept until the world or the limit changes.
        if (limit == null || !config.heightOverlay) {
            limitBlocks.clear();
            byChunk.clear();
            return;
        }
        // New world or new limit: start over.
        if (layerWorld != mc.f || !limit.equals(layerY)) {
            // The 15-second structure window restarts only when the world object changes. A new
            // limit in the same world sets 0, so no block then counts as early.
            layerSince = layerWorld != mc.f ? System.currentTimeMillis() : 0;
            layerWorld = mc.f;
            layerY = limit;
            mapLayer.clear();
            layerChunks.clear();
            byChunk.clear();
            overlayTick = 0;
        }
        // overlayTick is set to 0 above on a restart, so the first scanning tick after a restart
        // is always a full scan.
        boolean all = overlayTick % 10 == 0;
        if (!all && overlayTick % 2 != 0) {
            return;
        }

        final int y = limit;
        // Chunk columns only hold y 0..255, so a learned limit outside that range gives no
        // overlay.
        if (y < 0 || y > 255) {
            return;
        }
        boolean early = System.currentTimeMillis() - layerSince < 15_000;
        // Full scans cover mc.t.c chunks, clamped to 2..8. A value of 12 scans a 17x17 chunk
        // square and a value of 1 scans 5x5. Incremental scans cover the 3x3 around the player.
        int radius = all ? Math.max(2, Math.min(8, mc.t.c)) : 1;   // incremental: neighborhood only
        // The arithmetic shift floors negative coordinates too: x=-1 is chunk -1 and x=-17 is
        // chunk -2.
        int pcx = (int) Math.floor(mc.h.s) >> 4;
        int pcz = (int) Math.floor(mc.h.u) >> 4;
        amv chunks = mc.f.N();
        Set<Long> seen = all ? new HashSet<>() : null;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                // Packs the chunk coordinates into one key: cx goes in the high 32 bits and cz in
                // the low 32. cz is masked so a negative value cannot sign-extend over cx. For
                // example, cx=1 and cz=-1 give 0x00000001FFFFFFFF.
                long ck = ((long) cx << 32) ^ (cz & 0xffffffffL);
                if (!chunks.a(cx, cz)) {
                    continue;
                }
                amy c = chunks.d(cx, cz);
                if (c == null || c.f()) {
                    continue;
                }
                if (seen != null) {
                    seen.add(ck);
                }

                // True only the first time this chunk is scanned since the last reset. Structure
                // marking happens on that scan alone, so blocks placed into the chunk later are
                // never marked and do get tinted.
                boolean first = layerChunks.add(ck);
                List<cj> found = null;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        afh block = c.a(x, y, z);
                        if (block == afi.a) {
                            continue;
                        }
                        int wx = (cx << 4) + x, wz = (cz << 4) + z;
                        // Same packing for the world block x/z, so each mapLayer key names one
                        // column of the layer.
                        long key = ((long) wx << 32) ^ (wz & 0xffffffffL);
                        // On a chunk's first scan, non-placeable blocks (or any
                        // block in the first 15s of a world) are marked as map
                        // structure and never tinted.
                        if (first && (early || !placeable(block))) {
                            mapLayer.add(key);
                        }
                        if (!mapLayer.contains(key)) {
                            if (found == null) {
                                found = new ArrayList<>();
                            }
                            found.add(new cj(wx, y, wz));
                        }
                    }
                }
                if (found == null) {
                    // Each scanned chunk's list is replaced, so tinted blocks that were broken
                    // drop out on the next scan of their chunk.
                    byChunk.remove(ck);
                } else {
                    byChunk.put(ck, found);
                }
            }
        }
        if (seen != null) {
            // Only a full scan sees the whole area, so only a full scan drops chunks that went out
            // of range or unloaded.
            byChunk.keySet().retainAll(seen);
        }

        // Rebuilt from byChunk on every scanning tick and capped at 4096 positions, which bounds
        // the draw batch.
        limitBlocks.clear();
        for (List<cj> l : byChunk.values()) {
            for (cj p : l) {
                if (limitBlocks.size() < 4096) {
                    limitBlocks.add(p);
                }
            }
        }
    }

    private final Map<Long, List<cj>> byChunk = new HashMap<>();

    /** Draws the tinted blocks as slightly enlarged translucent cubes, skipping
     * faces shared with another tinted block, in one tessellator batch. */
    void renderWorld() {
        if (limitBlocks.isEmpty() || !config.heightOverlay || !inBedwarsGame()) {
            return;
        }
        ave mc = ave.A();
        biu rm = mc.af();
        // Clamped to 0..7 so a stored value out of range cannot index past the palette.
        int rgb = HEIGHT_RGB[Math.max(0, Math.min(HEIGHT_RGB.length - 1, config.heightOverlayColor))];
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        float alpha = config.heightOverlayOpacity / 100f;

        bfx tess = bfx.a();
        bfd wr = tess.c();
        bfl.E();
        bfl.x();
        bfl.f();
        bfl.l();
        bfl.a(770, 771, 1, 0);
        bfl.a(false);
        bfl.p();
        bfl.n();
        wr.a(GL11.GL_QUADS, bms.f);
        double e = 0.003;   // pushes faces off the block surface against z-fighting
        Set<cj> tinted = limitBlocks;
        for (cj p : limitBlocks) {
            // The 0.003 margin on both sides makes every cube 1.006 blocks wide.
            double x0 = p.n() - rm.h - e, y0 = p.o() - rm.i - e, z0 = p.p() - rm.j - e;
            double x1 = x0 + 1 + 2 * e, y1 = y0 + 1 + 2 * e, z1 = z0 + 1 + 2 * e;
            // A face is drawn only when the neighbor on that side is not tinted too, so joined
            // blocks show a single outer shell.
            if (!tinted.contains(p.a())) {
                quad(wr, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, r, g, b, alpha);
            }
            if (!tinted.contains(p.b())) {
                quad(wr, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r, g, b, alpha);
            }
            if (!tinted.contains(p.c())) {
                quad(wr, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, r, g, b, alpha);
            }
            if (!tinted.contains(p.d())) {
                quad(wr, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, r, g, b, alpha);
            }
            if (!tinted.contains(p.e())) {
                quad(wr, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, r, g, b, alpha);
            }
            if (!tinted.contains(p.f())) {
                quad(wr, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, r, g, b, alpha);
            }
        }
        tess.b();
        bfl.o();
        bfl.m();
        bfl.a(true);
        bfl.k();
        bfl.w();
        bfl.c(1f, 1f, 1f, 1f);
        bfl.F();
    }

    private static void quad(bfd wr, double ax, double ay, double az,
                             double bx, double by, double bz, double cx, double cy,
                             double cz, double dx, double dy, double dz,
                             float r, float g, float b, float alpha) {
        wr.b(ax, ay, az).a(r, g, b, alpha).d();
        wr.b(bx, by, bz).a(r, g, b, alpha).d();
        wr.b(cx, cy, cz).a(r, g, b, alpha).d();
        wr.b(dx, dy, dz).a(r, g, b, alpha).d();
    }

    int[] drawBaseDemo(int sw, int sh) {
        // Shows demo data until a base is known.
        return drawBase(sw, sh, base == null);
    }

    int[] drawHeightDemo(int sw, int sh) {
        // Shows demo data outside a BedWars game.
        return drawHeight(sw, sh, !inBedwarsGame());
    }

    // =========================================================================
    // Ender-chest / team-chest peeks: snapshots taken when a chest is open,
    // plus items deposited by clicking a chest, tracked from the hotbar.
    // =========================================================================

    private final zx[] hotbar = new zx[9];

    /** When the last ender chest or team chest was clicked. */
    private long hitAt;
    /** Chest clicked last: 1 ender chest, 2 team chest, 0 none. */
    private int hitTarget;

    /** Credits items that leave the hotbar shortly after clicking an ender
     * chest or team chest to that chest's snapshot. */
    private void watchDeposit(ave mc) {
        long now = System.currentTimeMillis();
        if (mc.m == null
                && (mc.h.ar || mc.t.ai.d())) {
            afh block = blockLookedAt(mc);
            // The ender chest is tested first. The team-chest target only counts during a BedWars
            // game.
            int target = block == afi.bQ ? 1
                    : inBedwarsGame() && (block == afi.ae || block == afi.cg) ? 2 : 0;
            if (target != 0) {
                hitTarget = target;
                hitAt = now;
            }
        }
        // Deposits are counted only within 1.5 s of the last chest hit.
        boolean hitting = hitTarget != 0
                && now - hitAt < 1500
                && mc.m == null && !mc.t.ag.d();
        for (int i = 0; i < hotbar.length; i++) {
            zx was = hotbar[i];
            zx is = mc.h.bi.a(i);
            if (hitting && was != null) {
                int moved = 0;
                // Worked example: 64 in the slot, then 40 one tick later within 1.5 s of hitting a
                // chest, credits 24. A different item or damage value in the slot counts as the
                // whole old stack leaving.
                if (is == null || is.b() != was.b() || is.i() != was.i()) {
                    moved = was.b;   // the whole stack left the slot
                } else if (is.b < was.b) {
                    moved = was.b - is.b;   // part of the stack left
                }
                if (moved > 0) {
                    zx add = was.k();
                    add.b = moved;
                    if (hitTarget == 1) {
                        ender = merged(ender, add);
                    } else {
                        teamChest = merged(teamChest, add);
                    }
                }
            }
            // Refreshed on every call, hit or not, so each change is measured against the previous
            // call only.
            hotbar[i] = is == null ? null : is.k();
        }
    }

    /** Copy of the snapshot with the stack merged in: first onto matching
     * stacks with room, then into the first empty slot. A null snapshot
     * starts as 27 empty slots. */
    private static zx[] merged(zx[] items, zx add) {
        // A null snapshot becomes 27 empty slots. The input array itself is never written, only
        // its clone.
        zx[] out = items == null ? new zx[27] : items.clone();
        // Worked example: a snapshot holds 50 of an item whose limit is 64, and 30 more are added.
        // 14 join that stack and 16 go into the first empty slot. With no empty slot the rest is
        // not recorded. add's count is used up in place.
        for (int i = 0; i < out.length && add.b > 0; i++) {
            zx s = out[i];
            if (s != null && s.b() == add.b() && s.i() == add.i()
                    && zx.a(s, add)) {
                int room = s.c() - s.b;
                if (room > 0) {
                    zx bigger = s.k();
                    int n = Math.min(room, add.b);
                    bigger.b += n;
                    add.b -= n;
                    out[i] = bigger;
                }
            }
        }
        for (int i = 0; i < out.length && add.b > 0; i++) {
            if (out[i] == null) {
                out[i] = add.k();
                add.b = 0;
            }
        }
        return out;
    }

    /** The block under the crosshair, if any. */
    private static afh blockLookedAt(ave mc) {
        auh hit = mc.s;
        if (hit != null && hit.a == b && mc.f != null) {
            return mc.f.p(hit.a()).c();
        }
        return null;
    }

    /** In a BedWars lobby and actually playing. */
    private boolean inBedwarsGame() {
        return lobby.inBedwars() && inGame.getAsBoolean();
    }

    // =========================================================================
    // Team upgrades: owned upgrades and queued traps in one panel.
    // =========================================================================

    /** Upgrades panel: one row per upgrade with icon, name, tier pips and the
     * next tier's cost, then three trap slots. Returns its drawn rect. */
    private int[] drawUpgradesGraphic(int sw, int sh, List<String> ups, List<String> traps) {
        avn font = CleanFont.of("upgrades");
        boolean big = bigTeams();
        int rowH = 14;
        int icon = 12;
        int slot = 16;
        int pip = 5;
        String title = "§7" + I18n.t("upgrades.title");
        String trapTitle = "§7" + I18n.t("upgrades.traps");
        String none = "§7" + I18n.t("upgrades.none");

        int nameW = font.a(none);
        int pipsW = 0;
        int costW = 0;
        for (String u : ups) {
            nameW = Math.max(nameW, font.a(TeamUpgrades.baseName(u)));
            int max = TeamUpgrades.maxTier(u);
            if (max > 1) {
                pipsW = Math.max(pipsW, max * (pip + 1));
            }
            int next = TeamUpgrades.nextCost(u, big);
            if (next > 0) {
                costW = Math.max(costW, 10 + font.a(String.valueOf(next)));
            } else {
                costW = Math.max(costW, font.a("✔") + 1);
            }
        }
        int left = 20;
        int pipsX = left + nameW + 6;
        int costX = pipsX + pipsW + (pipsW > 0 ? 6 : 0);
        int bw = Math.max(costX + costW, Math.max(61, 4 + font.a(title))) + 4;
        int upRows = Math.max(1, ups.size());
        // Rows start at y 15, and the trap section begins 5 below the last row. Four rows give
        // 15+56+5 = 76.
        int trapsTop = 15 + upRows * rowH + 5;
        int bh = trapsTop + 11 + slot + 4;

        float k = config.upgradesScale / 100.0f;
        int w = Math.round(bw * k);
        int h = Math.round(bh * k);
        int x = config.upgradesX < 0 ? 4 : Math.min(config.upgradesX, sw - w);
        // By default the panel is centered at two-thirds of the screen height.
        int y = config.upgradesY < 0 ? sh * 2 / 3 - h / 2 : config.upgradesY;
        if (config.upgradesY >= 0 && config.upgradesY > sh / 2) {
            // Placed in the lower half: shift by the rows short of four.
            y += Math.round((DEMO_UPGRADES - upRows) * rowH * k);
        }
        y = Math.min(y, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("upgrades"));
        Draw.hud(font, title, 4, 4, -1, config.textShadow);

        int ry = 15;
        if (ups.isEmpty()) {
            Draw.hud(font, none, 4, ry + 2, -1, config.textShadow);
        }
        for (String u : ups) {
            item(upgradeIcon(u), 4, ry, icon);
            Draw.hud(font, "§f" + TeamUpgrades.baseName(u), left, ry + 2, -1, config.textShadow);
            int max = TeamUpgrades.maxTier(u);
            int tier = TeamUpgrades.tier(u);
            // Pips are drawn only for upgrades with more than one tier, and the filled pips are
            // the owned tiers.
            for (int i = 0; i < max && max > 1; i++) {
                int px = pipsX + i * (pip + 1);
                avp.a(px, ry + 4, px + pip, ry + 4 + pip, i < tier ? Draw.ACCENT : 0x30FFFFFF);
            }
            int next = TeamUpgrades.nextCost(u, big);
            if (next > 0) {
                item(new zx(zy.i), costX, ry + 2, 8);
                Draw.hud(font, "§b" + next, costX + 10, ry + 2, -1, config.textShadow);
            } else if (max > 1 || tier >= 1) {
                Draw.hud(font, "§a✔", costX, ry + 2, -1, config.textShadow);
            }
            ry += rowH;
        }

        Draw.hud(font, trapTitle, 4, trapsTop, -1, config.textShadow);
        int sy = trapsTop + 11;
        for (int i = 0; i < 3; i++) {
            int sx = 4 + i * (slot + 3);
            boolean filled = i < traps.size();
            avp.a(sx, sy, sx + slot, sy + slot, filled ? 0x40000000 : 0x20000000);
            // Slot border: accent for the first queued trap.
            int edge = filled ? (i == 0 ? Draw.ACCENT : 0x60FFFFFF) : 0x30FFFFFF;
            avp.a(sx, sy, sx + slot, sy + 1, edge);
            avp.a(sx, sy + slot - 1, sx + slot, sy + slot, edge);
            avp.a(sx, sy, sx + 1, sy + slot, edge);
            avp.a(sx + slot - 1, sy, sx + slot, sy + slot, edge);
            if (filled) {
                item(trapIcon(traps.get(i)), sx + 2, sy + 2, icon);
            } else {
                Draw.hud(font, "§8" + (i + 1), sx + (slot - font.a(String.valueOf(i + 1))) / 2,
                        sy + 4, -1, false);
            }
        }
        bfl.c(1f, 1f, 1f, 1f);
        bfl.F();
        return new int[]{x, y, w, h};
    }

    /** Icon for an upgrade, by its family. */
    private static zx upgradeIcon(String item) {
        String f = TeamUpgrades.familyOf(item);
        if (f == null) {
            return new zx(zy.aK);
        }
        switch (f) {
            case "Sharpened Swords":
                return new zx(zy.l);
            case "Reinforced Armor":
                return new zx(zy.Z);
            case "Maniac Miner":
                return new zx(zy.D);
            case "Forge":
                return new zx(afi.al);
            case "Heal Pool":
                return new zx(afi.bY);
            case "Dragon Buff":
                return new zx(afi.bI);
            case "Cushioned Boots":
                return new zx(zy.ab);
            default:
                return new zx(zy.aK);
        }
    }

    /** Icon for a trap, by its name. */
    private static zx trapIcon(String trap) {
        String t = trap.toLowerCase(Locale.ROOT);
        // "It's a Trap!" is tested first, by prefix. Unmatched names get the same icon.
        if (t.startsWith("it's a trap")) {
            return new zx(afi.bR);
        }
        if (t.contains("counter")) {
            return new zx(zy.G);
        }
        if (t.contains("alarm")) {
            return new zx(afi.aF);
        }
        if (t.contains("fatigue")) {
            return new zx(zy.b);
        }
        return new zx(afi.bR);   // unknown trap: neutral icon
    }

    /** Whether the match uses the big-team upgrade prices: by the mode's name
     * first, by the number of teams on the sidebar otherwise. */
    private boolean bigTeams() {
        String key = lobby.modeKey();
        // Mode names decide first. Otherwise 1 to 4 teams on the sidebar means big teams, and no
        // teams read means not.
        if (key.contains("FOUR_FOUR") || key.contains("THREE_THREE")) {
            return true;
        }
        if (key.contains("EIGHT_ONE") || key.contains("EIGHT_TWO")) {
            return false;
        }
        int teams = teamsNow().size();
        return teams > 0 && teams <= 4;
    }

    // =========================================================================
    // Team panel - one row per party member: head, name, health, armor tier,
    // gear and a direction arrow with distance. Gear is remembered while a
    // teammate is out of sight.
    // =========================================================================

    private static final jy ICONS = new jy("textures/gui/icons.png");

    /** Last known equipment per teammate: [helmet, chest, legs, boots,
     * held item]. */
    private final Map<UUID, zx[]> gear = new HashMap<>();

    private static final class Mate {
        final UUID uuid;
        final String name;
        final char color;
        final int health;          // -1 unknown
        final boolean dead;
        final zx[] gear;           // null = never seen
        final int distance;        // -1 unknown
        double angle;

        Mate(UUID uuid, String name, char color, int health, boolean dead,
             zx[] gear, int distance) {
            this.uuid = uuid;
            this.name = name;
            this.color = color;
            this.health = health;
            this.dead = dead;
            this.gear = gear;
            this.distance = distance;
        }
    }

    private List<Mate> mates() {
        ave mc = ave.A();
        List<Mate> out = new ArrayList<>();
        if (mc.f == null || mc.h == null) {
            return out;
        }
        for (LobbyPlayer p : lobby.players()) {
            // Own row only when teamSelf is on; other rows only for party members.
            if (p.self ? !config.teamSelf : !p.partyMember) {
                continue;
            }
            wn e = p.self ? mc.h : mc.f.b(p.uuid);
            // Gear is refreshed only while the entity is loaded and e.ax() is false. Otherwise the
            // last stored gear is shown.
            if (e != null && !e.ax()) {
                zx[] g = new zx[5];
                for (int i = 0; i < 4; i++) {
                    // Slots 3..0 are stored as 0..3, giving [helmet, chest, legs, boots].
                    // armorTier reads index 2.
                    g[i] = copy(e.q(3 - i));   // armor slots reversed: helmet first
                }
                g[4] = copy(e.bA());
                gear.put(p.uuid, g);
            }
            // Health: the lobby's value if known, else the entity's.
            int health = p.health != -1 ? p.health
                    : e != null ? Math.round(e.bn()) : -1;
            int dist = e == null || p.self ? -1
                    : Math.round(e.g(mc.h));
            Mate mate = new Mate(p.uuid, p.name,
                    p.teamColor == 0 ? 'f' : p.teamColor,
                    health, p.spectator, gear.get(p.uuid), dist);
            if (e != null && !p.self) {
                // Same bearing formula as drawBase.
                mate.angle = Math.toDegrees(Math.atan2(
                        -(e.s - mc.h.s), e.u - mc.h.u)) - mc.h.y;
            }
            out.add(mate);
        }
        return out;
    }

    private static zx copy(zx s) {
        return s == null ? null : s.k();
    }

    // =========================================================================
    // Live previews - the config overlay renders the real panels, with demo
    // data where there is no live data.
    // =========================================================================

    void drawPreviews(int sw, int sh) {
        // A preview that throws must not cost the whole frame.
        try {
            if (config.teamPanel) drawTeamDemo(sw, sh);
            if (config.basePanel) drawBaseDemo(sw, sh);
            if (config.heightPanel) drawHeightDemo(sw, sh);
            if (config.upgradesPanel) drawUpgradesDemo(sw, sh);
            if (config.enderShown) drawChestDemo(sw, sh, false);
            if (config.teamChestShown) drawChestDemo(sw, sh, true);
        } catch (RuntimeException ignored) {
        }
    }

    int[] drawTeamDemo(int sw, int sh) {
        List<Mate> mates = mates();
        if (mates.isEmpty()) {
            zx[] g1 = {new zx(zy.Q), new zx(zy.R),
                    new zx(zy.aa), new zx(zy.ab), new zx(zy.q)};
            zx[] g2 = {new zx(zy.Q), new zx(zy.R),
                    new zx(zy.ae), new zx(zy.af), new zx(zy.u)};
            mates.add(new Mate(null, "Teammate", 'c', 17, false, g1, 12));
            mates.add(new Mate(null, "Friend", 'c', 8, false, g2, 40));
            mates.add(new Mate(null, "Fallen", 'c', 0, true, null, -1));
        }
        // Reset in finally, so an exception in drawTeam cannot leave later live frames drawing as
        // a preview.
        demoTiers = true;   // the tier column is shown unless turned off
        try {
            return drawTeam(sw, sh, mates);
        } finally {
            demoTiers = false;
        }
    }

    /** Role number shown before a teammate's name; 0 for none. */
    private Function<String, Integer> roleOf = n -> 0;

    /** Whether the "whole team has iron armor" notice was already given. */
    private boolean ironAlerted;
    private boolean demoTiers;   // live preview: show the tier column

    /** Role reader for the team panel. */
    void useRoles(Function<String, Integer> f) {
        roleOf = f;
    }

    private int[] drawTeam(int sw, int sh, List<Mate> mates) {
        avn font = CleanFont.of("team");
        boolean heads = config.teamHeads;
        int nameW = 0;
        for (Mate m : mates) {
            nameW = Math.max(nameW, font.a(m.name)
                    + (roleOf.apply(m.name) > 0 ? font.a("[1] ") : 0));
        }
        // Ten 9px hearts at 8/9 scale take 80px, plus one.
        int healthW = "HEARTS".equals(config.teamHealth) ? 81
                : "NUMBER".equals(config.teamHealth) ? font.a("20 ❤") : 0;
        boolean[] show = {Boolean.TRUE.equals(config.teamShowHelmet),
                Boolean.TRUE.equals(config.teamShowChest),
                Boolean.TRUE.equals(config.teamShowLegs),
                Boolean.TRUE.equals(config.teamShowBoots)};
        int armorN = 0;
        for (boolean b : show) {
            if (b) {
                armorN++;
            }
        }
        int itemsW = (armorN + (config.teamHeld ? 1 : 0)) * 11;
        int distW = config.teamDistance ? font.a("999m") + 10 : 0;
        int x0 = 4 + (heads ? 13 : 0);
        int healthX = x0 + nameW + 5;
        int itemsX = healthX + healthW + (healthW > 0 ? 4 : 0);
        // Armor tier column: always, in previews, or in ranked games only.
        boolean tiers = "ALL".equals(config.teamArmorCheck)
                || (demoTiers && !"OFF".equals(config.teamArmorCheck))
                || ("RANKED".equals(config.teamArmorCheck)
                && lobby.mode() == GameMode.RANKED);
        int tierW = tiers ? font.a("CHAIN") + 5 : 0;
        int tierX = itemsX;
        itemsX += tierW;
        int distX = itemsX + itemsW + (itemsW > 0 ? 3 : 0);
        int bw = distX + distW + 4;
        int head = tiers ? 12 : 0;     // summary line above the rows
        int alive = 0, ironUp = 0;
        for (Mate m : mates) {
            if (m.dead) {
                continue;
            }
            alive++;
            // Counts iron or diamond leggings. A mate never seen counts as tier 0.
            if (armorTier(m.gear) >= 2) {
                ironUp++;
            }
        }
        String summary = alive > 0 && ironUp == alive
                ? "§a✔ " + I18n.t("team.iron_all")
                : "§e" + I18n.t("team.iron_count", ironUp, alive);
        // Notify once when every living teammate (two or more) has at least
        // iron armor - never from a preview.
        if (!demoTiers && config.teamIronAlert && !ironAlerted
                && alive >= 2 && ironUp == alive) {
            ironAlerted = true;
            Notifier.say(Notifier.Kind.INFO, "§a✔ " + I18n.t("team.iron_all"));
        }
        if (tiers) {
            bw = Math.max(bw, 8 + font.a(summary));
        }
        // 12px per row, a 4px top and 2px bottom margin, plus 12 for the summary line when tiers
        // show.
        int bh = mates.size() * 12 + 8 - 2 + head;

        float k = config.teamScale / 100.0f;
        int w = Math.round(bw * k);
        int h = Math.round(bh * k);
        int x = config.teamX < 0 ? 4 : Math.min(config.teamX, sw - w);
        int y = config.teamY < 0 ? sh / 3 : Math.min(config.teamY, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg("team"));
        if (tiers) {
            Draw.hud(font, summary, 4, 4, -1, config.textShadow);
        }

        for (int i = 0; i < mates.size(); i++) {
            Mate m = mates.get(i);
            int ry = 4 + head + i * 12;
            if (heads) {
                Heads.draw(skin(m.uuid), 4, ry, 10);
                if (m.dead) {
                    avp.a(4, ry, 14, ry + 10, 0x90000000);   // darken dead heads
                }
            }
            int role = roleOf.apply(m.name);
            String roleTag = role > 0 ? "§e[" + role + "] " : "";
            Draw.hud(font, roleTag + (m.dead ? "§8§m" : "§" + m.color) + m.name,
                    x0, ry + 1, -1, config.textShadow);
            if (m.dead) {
                Draw.hud(font, "§8✘", healthX, ry + 1, -1, config.textShadow);
            } else {
                if ("HEARTS".equals(config.teamHealth) && m.health >= 0) {
                    hearts(healthX, ry + 1, m.health);
                } else if ("NUMBER".equals(config.teamHealth) && m.health >= 0) {
                    Draw.hud(font, "§" + (m.health > 13 ? 'a' : m.health > 6 ? 'e' : 'c')
                            + m.health + " §c❤", healthX, ry + 1, -1, config.textShadow);
                }
                if (tiers) {
                    Draw.hud(font, TIER_WORDS[armorTier(m.gear)],
                            tierX, ry + 1, -1, config.textShadow);
                }
                int ix = itemsX;
                if (m.gear != null) {
                    for (int part = 0; part < 4; part++) {
                        if (show[part]) {
                            plainItem(m.gear[part], ix, ry);
                            ix += 11;
                        }
                    }
                    if (config.teamHeld) {
                        plainItem(m.gear[4], ix, ry);
                    }
                }
                if (config.teamDistance && m.distance >= 0) {
                    // Small arrow in the teammate's color toward them, then the distance.
                    bfl.E();
                    bfl.b(distX + 4, ry + 5, 0);
                    bfl.b((float) m.angle, 0, 0, 1);
                    bfl.a(0.55f, 0.55f, 1f);
                    // & binds before |, so only the color's RGB is kept and the alpha is forced to
                    // opaque.
                    arrow(0xff000000 | CleanFont.of("team").b(m.color) & 0x00ffffff);
                    bfl.F();
                    bfl.c(1f, 1f, 1f, 1f);
                    Draw.hud(font, "§7" + m.distance + "m", distX + 10,
                            ry + 1, -1, config.textShadow);
                }
            }
        }
        bfl.c(1f, 1f, 1f, 1f);
        bfl.F();
        return new int[]{x, y, w, h};
    }

    /** Words for armor tiers 0-3. */
    private static final String[] TIER_WORDS = {"§8-", "§7CHAIN", "§fIRON", "§bDIA"};

    private static final int DEMO_UPGRADES = 4;

    /** Armor tier from the worn leggings: 0 none or other, 1 chain, 2 iron,
     * 3 diamond. */
    private static int armorTier(zx[] gear) {
        zx legs = gear == null ? null : gear[2];
        if (legs == null) {
            return 0;
        }
        zw it = legs.b();
        if (it == zy.ae) {
            return 3;
        }
        if (it == zy.aa) {
            return 2;
        }
        if (it == zy.W) {
            return 1;
        }
        return 0;
    }

    private static jy skin(UUID uuid) {
        ave mc = ave.A();
        // Demo mates have a null uuid and get the fallback skin, as do players without an entry.
        bdc info = uuid == null || mc.u() == null
                ? null : mc.u().a(uuid);
        return info != null && info.e() ? info.g()
                : bmz.a();
    }

    /** Ten vanilla heart sprites from gui/icons.png: the empty container at
     * (16,0), full hearts at (52,0), a half heart at (61,0), all 9x9. */
    private static void hearts(int x, int y, int health) {
        ave.A().P().a(ICONS);
        bfl.l();
        bfl.c(1f, 1f, 1f, 1f);
        int hp = Math.max(0, Math.min(20, health));
        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(8f / 9f, 8f / 9f, 1f);
        for (int i = 0; i < 10; i++) {
            int hx = i * 9;
            avp.a(hx, 0, 16, 0, 9, 9, 256, 256);
            // Worked example: health 7 gives full hearts at 0..2 (1, 3 and 5 are below 7), a half
            // heart at 3 (equal to 7) and empty containers after that. Health is clamped to 0..20
            // first.
            if (i * 2 + 1 < hp) {
                avp.a(hx, 0, 52, 0, 9, 9, 256, 256);
            } else if (i * 2 + 1 == hp) {
                avp.a(hx, 0, 61, 0, 9, 9, 256, 256);
            }
        }
        bfl.F();
    }

    /** Item at 10px, top-left origin. */
    private static void item(zx stack, int x, int y) {
        item(stack, x, y, 10);
    }

    /** Item at 10px with its enchantments removed from a copy, so no glint shows. */
    private static void plainItem(zx stack, int x, int y) {
        if (stack == null) {
            return;
        }
        zx plain = stack.k();
        if (plain.n()) {
            plain.o().o("ench");
        }
        item(plain, x, y, 10);
    }

    /** Item at `size`px, top-left origin. */
    private static void item(zx stack, int x, int y, int size) {
        if (stack == null) {
            return;
        }
        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(size / 16f, size / 16f, 1f);
        renderItem(stack, 0, 0, false);
        bfl.F();
    }

    /** Renders an item in the GUI, optionally with its count/durability
     * overlay, and restores the depth, lighting and blend state it found. */
    static void renderItem(zx stack, int x, int y, boolean overlay) {
        ave mc = ave.A();
        // Depth, lighting and blend are read through GL11 before drawing, and each is put back the
        // way it was found.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        bfl.B();
        avc.c();
        bfl.j();
        mc.ag().b(stack, x, y);
        if (overlay) {
            mc.ag().a(ave.A().k,
                    stack, x, y, null);
        }
        avc.a();
        bfl.C();
        if (depth) {
            bfl.j();
        } else {
            bfl.i();
        }
        if (lighting) {
            bfl.e();
        } else {
            bfl.f();
        }
        if (blend) {
            bfl.l();
        } else {
            bfl.k();
        }
        bfl.i(0);
        bfl.c(1f, 1f, 1f, 1f);
    }

    /** Teams read from the current sidebar. */
    private List<BedStatus.Team> teamsNow() {
        List<String> plain = new ArrayList<>();
        for (String l : lobby.sidebar()) {
            plain.add(a.a(l));
        }
        return BedStatus.read(plain);
    }

    /** Draws every enabled panel with live data; only during a BedWars game. */
    void drawAll(int sw, int sh) {
        if (!inBedwarsGame()) {
            return;
        }
        ave mc = ave.A();
        if (mc.h != null) {
            watchDeposit(mc);
        }
        if (config.teamPanel) {
            List<Mate> mates = mates();
            if (!mates.isEmpty()) {
                drawTeam(sw, sh, mates);
            }
        }
        if (config.upgradesPanel) {
            drawUpgradesGraphic(sw, sh, upgrades.upgrades(), upgrades.traps());
        }
        if (config.heightPanel) {
            drawHeight(sw, sh, false);
        }
        // Drawn only once watchBase has recorded a position.
        if (config.basePanel && base != null) {
            drawBase(sw, sh, false);
        }
        if (config.enderShown) {
            drawChest(sw, sh, ender, false, false);
        }
        if (config.teamChestShown) {
            drawChest(sw, sh, teamChest, true, false);
        }
    }

    int[] drawUpgradesDemo(int sw, int sh) {
        return drawUpgradesGraphic(sw, sh, Arrays.asList(
                "Sharpened Swords", "Reinforced Armor II",
                "Golden Forge", "Heal Pool"),
                Arrays.asList("Alarm Trap", "It's a Trap!"));
    }

    /** Chest panel with its snapshot, or sample items while it is empty. */
    int[] drawChestDemo(int sw, int sh, boolean team) {
        zx[] items = team ? teamChest : ender;
        // Sample items stand in only for the preview; the stored snapshot is left unchanged.
        if (items == null || isEmpty(items)) {
            items = team
                    ? new zx[]{new zx(zy.j, 48), new zx(zy.k, 12),
                    new zx(afi.L, 64, 14), new zx(zy.i, 2)}
                    : new zx[]{new zx(zy.bO, 6), new zx(zy.k, 20),
                    new zx(afi.Z, 4)};
        }
        return drawChest(sw, sh, items, team, true);
    }

    private static boolean isEmpty(zx[] items) {
        for (zx s : items) {
            if (s != null) {
                return false;
            }
        }
        return true;
    }

    /** Ender-chest / team-chest peek: the non-empty stacks in a grid, or with
     * the LIST style the summed count per item name. Returns its drawn rect,
     * or null when hidden. */
    private int[] drawChest(int sw, int sh, zx[] items, boolean team, boolean demo) {
        boolean hideEmpty = team ? config.teamChestHideEmpty : config.enderHideEmpty;
        // Previews always draw. Live panels hide when hideEmpty is set and nothing is known or
        // nothing is inside.
        if (!demo && (items == null || isEmpty(items)) && hideEmpty) {
            return null;   // nothing known or nothing inside: hidden
        }
        List<zx> stacks = new ArrayList<>();
        if (items != null) {
            for (zx s : items) {
                if (s != null) {
                    stacks.add(s);
                }
            }
        }
        boolean list = "LIST".equals(team ? config.teamChestStyle : config.enderStyle);
        boolean title = team ? config.teamChestTitle : config.enderTitle;
        int cols = team ? config.teamChestColumns : config.enderColumns;

        float k = (team ? config.teamChestScale : config.enderScale) / 100f;
        avn font = CleanFont.of(team ? "team_chest" : "ender");
        String head = "§7" + I18n.t(team ? "chest.team" : "chest.ender");

        int top = title ? 14 : 4;   // space for the label when shown
        List<String> rows = new ArrayList<>();   // text rows
        int bw, bh;
        if (list) {
            Map<String, Integer> totals = new LinkedHashMap<>();
            // Totals merge stacks by display name, so different items sharing a name are summed
            // together. Rows keep first-seen order.
            for (zx s : stacks) {
                String name = s.q();
                Integer t = totals.get(name);
                totals.put(name, (t == null ? 0 : t) + s.b);
            }
            for (Map.Entry<String, Integer> e : totals.entrySet()) {
                rows.add("§f" + e.getKey() + " §7x" + e.getValue());
            }
            if (rows.isEmpty()) {
                // A null snapshot means the chest was not seen this world; an array without stacks
                // means it was seen empty.
                rows.add("§7" + I18n.t(items == null ? "chest.not_seen" : "chest.empty"));
            }
            bw = title ? font.a(head) : 0;
            for (String r : rows) {
                bw = Math.max(bw, font.a(r));
            }
            bw += 8;
            bh = top + rows.size() * 10 + 4 - 2;
        } else {
            // Worked example: 5 stacks with 4 columns gives a 4x2 grid, 4*18+8 = 80 wide and
            // top+36+2 high. An empty snapshot still sizes one cell, for the notice.
            int n = Math.max(1, stacks.size());
            int c = Math.min(cols, n);
            int r = (n + cols - 1) / cols;
            bw = Math.max(c * 18, title ? font.a(head) : 0) + 8;
            bh = top + r * 18 + 4 - 2;
            if (stacks.isEmpty()) {
                rows.add("§7" + I18n.t(items == null ? "chest.not_seen" : "chest.empty"));
                bw = Math.max(bw, font.a(rows.get(0)) + 8);
            }
        }

        int w = Math.round(bw * k);
        int h = Math.round(bh * k);
        int cx = team ? config.teamChestX : config.enderX;
        int cy = team ? config.teamChestY : config.enderY;
        int x = cx < 0 ? sw - w - 4 : Math.min(cx, sw - w);
        // Default vertical centers: the team chest at half height, the ender chest at
        // three-quarters.
        int y = cy < 0 ? (team ? sh / 2 : sh * 3 / 4) - h / 2
                : Math.min(cy, sh - h);
        x = Math.max(0, x);
        y = Math.max(0, y);

        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(k, k, 1f);
        Draw.panel(bw, bh, config.hudCornerRadius, config.theme().tint,
                config.bg(team ? "team_chest" : "ender"));
        if (title) {
            Draw.hud(font, head, 4, 4, -1, config.textShadow);
        }
        if (!list && !stacks.isEmpty()) {
            for (int i = 0; i < stacks.size(); i++) {
                // Row-major grid, with count and durability overlay.
                int ix = 4 + (i % cols) * 18 + 1;
                int iy = top + (i / cols) * 18;
                renderItem(stacks.get(i), ix, iy, true);
            }
        } else {
            for (int i = 0; i < rows.size(); i++) {
                Draw.hud(font, rows.get(i), 4, top + i * 10, -1, config.textShadow);
            }
        }
        bfl.c(1f, 1f, 1f, 1f);
        bfl.F();
        return new int[]{x, y, w, h};
    }
}
