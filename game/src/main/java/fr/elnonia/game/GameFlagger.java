package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.flagger.CheatGuide;
import fr.elnonia.core.flagger.FlagMemory;
import fr.elnonia.core.flagger.Flagger;
import fr.elnonia.core.i18n.I18n;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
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

import unnamed.aay;
import unnamed.ack;
import unnamed.adm;
import unnamed.afh;
import unnamed.afi;
import unnamed.amy;
import unnamed.amz;
import unnamed.arm;
import unnamed.aug;
import unnamed.aui;
import unnamed.ave;
import unnamed.bex;
import unnamed.cj;
import unnamed.ns;
import unnamed.pe;
import unnamed.pf;
import unnamed.pk;
import unnamed.vj;
import unnamed.wn;
import unnamed.ws;
import unnamed.yo;
import unnamed.zx;
import unnamed.zy;

/**
 * The flagger, wired into the game: feeds every loaded player to the heuristics ({@link Flagger})
 * and publishes flags in-game, no command needed.
 */
final class GameFlagger {

    /** Ships active. */
    static final boolean RELEASED = true;

    /** Team member flag, set at runtime; gates the test checks. */
    private static volatile boolean team;

    /** Marks the local player as a team member or not. */
    static void team(boolean on) {
        team = on;
    }

    /** Whether the local player is a team member. */
    static boolean isTeamMember() {
        return team;
    }

    /** Whether the flagger may hand out flags at all, shipped or team-armed. */
    static boolean active() {
        // RELEASED is a constant true, so this returns true whatever the team flag holds; team
        // only changes what testAllowed() returns.
        return RELEASED || team;
    }

    /** Whether test mode may be used, team members only. */
    static boolean testAllowed() {
        return team;
    }

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final RemoteFlags flags;
    private final Flagger flagger = new Flagger();

    /** Swing tracking, so a hit can be tied to the arm that produced it. */
    private final Map<UUID, Integer> lastSwing = new HashMap<UUID, Integer>();
    private final Map<UUID, Integer> swingTick = new HashMap<UUID, Integer>();
    private final Map<UUID, Integer> lastHurt = new HashMap<UUID, Integer>();
    private int tick;

    private static final int SWING_WINDOW = 3;
    private static final double CANDIDATE_RANGE = 6.0;

    /** Test-mode log of every flag. */
    private final File logFile;

    GameFlagger(LookoutConfig config, LobbyReader lobby, RemoteFlags flags, File configDir) {
        // memoryFile has to be assigned before loadMemory() runs, because loadMemory() reads it.
        this.logFile = new File(configDir, "lookout-flagger-log.txt");
        this.memoryFile = new File(configDir, "lookout-flag-memory.txt");
        // memory is static, so each new GameFlagger replaces the shared memory for every caller of
        // memory(), with a fresh empty one if the file is missing or unreadable.
        loadMemory();
        this.config = config;
        this.lobby = lobby;
        this.flags = flags;
    }

    /** Every client tick (20/s): feed every loaded player to the heuristics, publish new flags. */
    void tick() {
        ave mc = ave.A();
        // On an early return tick is not advanced, so swing windows and blast ages, which are
        // counted in ticks, pause while the flagger is off.
        if (!active() || !config.flagger || mc.f == null || mc.h == null || lobby.mode() == null
                || !flags.allowed("flagger")) return;

        long now = System.currentTimeMillis();
        // Read again on every tick, so switching test mode on or off takes effect on the next
        // tick.
        boolean test = config.flaggerTest && testAllowed();
        flagger.testMode(test);
        // tick is advanced before any swing is stored, so a swing seen on this tick is 0 ticks old
        // when hits() runs later in the same tick.
        tick++;

        // The scan is centred on the position of mc.h, so it runs only after the null check on
        // mc.h above.
        scanBeds(mc);
        /** Our own swings seed the attribution of incoming hits. */
        if (mc.h.ar && mc.h.as == 0) swingTick.put(mc.h.aK(), tick);

        for (wn e : mc.f.j) {
            if (!(e instanceof bex) || e.ax() || e.v()) continue;
            UUID id = e.aK();

            /** A swing starts when its progress drops back. */
            Integer before = lastSwing.get(id);
            // A missing previous value also counts as a start, so the first tick a player is seen
            // already marks a swing.
            boolean swingStarted = e.ar && (before == null || e.as < before);
            // Storing Integer.MAX_VALUE when no swing is in progress makes any progress on the
            // next swing compare lower, so it counts as a start.
            lastSwing.put(id, e.ar ? e.as : Integer.MAX_VALUE);
            if (swingStarted) swingTick.put(id, tick);

            zx using = e.bQ();
            pf speed = e.b(pe.c);

            Flagger.Sample sample = new Flagger.Sample(
                    id, e.e_(),
                    e.s, e.t, e.u,
                    e.C,
                    e.bS(),
                    using != null && using.b() instanceof aay,
                    swingStarted,
                    e.au,
                    speed == null ? 0 : speed.c() + 1,
                    e.au(),
                    false, e.y, e.aw())
                    .wall(nearWall(mc.f, e))
                    .stuck(e.V() || e.k_()
                            || mc.f.p(new cj(e)).c() == afi.G)
                    .landing(softUnder(mc.f, e),
                            e.bA() != null && e.bA().b() == zy.bu)
                    .aim(e.z, holdsBlock(e), e.av(), jumpLevel(e))
                    .surface(onWater(mc.f, e) && ack.b(e) == 0, inWeb(mc.f, e))
                    .world(inBlock(mc.f, e), !e.C && overVoid(mc.f, e),
                            onIce(mc.f, e))
                    .ladder(e.k_())
                    /** Watched value 7 set, or a recent blast nearby, marks the player as boosted. */
                    .boosted(e.H().c(7) != 0 || nearBlast(e));

            for (Flagger.Flag flag : flagger.accept(sample, now)) announce(mc, flag);
        }

        /** Hits, attributed only when a single plausible arm exists (no guessy flags). */
        hits(mc, now);
        // fireballs() runs after the samples are built, so nearBlast() in a sample only sees
        // blasts recorded on earlier ticks.
        fireballs(mc, now);
    }

    /** Attribute new damage: the attacker is the ONE recently-swinging player close to the victim. */
    private void hits(ave mc, long now) {
        for (wn victim : mc.f.j) {
            UUID vid = victim.aK();
            // The stored value is updated before the comparison, so the first sighting only seeds
            // it, and only a rise counts as new damage.
            Integer before = lastHurt.get(vid);
            lastHurt.put(vid, victim.au);
            if (before == null || victim.au <= before) continue;

            wn attacker = null;
            int candidates = 0;
            for (wn p : mc.f.j) {
                if (p == victim) continue;
                Integer swung = swingTick.get(p.aK());
                // With SWING_WINDOW = 3, a swing stored at tick 10 still counts at ticks 10 to 13,
                // which is four ticks, about 200 ms at 20 ticks per second.
                if (swung == null || tick - swung > SWING_WINDOW) continue;
                if (p.g(victim) > CANDIDATE_RANGE) continue;
                candidates++;
                attacker = p;
            }
            // Two or more nearby swingers give no attribution. With exactly one candidate,
            // attacker is that candidate, because it is assigned on every match.
            if (candidates != 1 || !(attacker instanceof bex)) continue;

            /** Tell the flagger the victim took a melee hit. */
            flagger.meleeHit(vid);

            double ex = attacker.s, ey = attacker.t + attacker.aS(), ez = attacker.u;
            /** Distance from the attacker's eyes to the nearest point of the victim's hitbox. */
            aug box = victim.aR();
            // Each eye coordinate is clamped into the box to get the nearest point. For example,
            // eye x = 0 and a box from 1.0 to 1.6 gives nx = 1.0. Eyes inside the box give a
            // distance of 0.
            double nx = Math.max(box.a, Math.min(ex, box.d));
            double ny = Math.max(box.b, Math.min(ey, box.e));
            double nz = Math.max(box.c, Math.min(ez, box.f));
            double distance = Math.sqrt((nx - ex) * (nx - ex) + (ny - ey) * (ny - ey) + (nz - ez) * (nz - ez));

            /** Angle between the attacker's view and the victim's center, clamped for acos. */
            aui look = attacker.d(1.0F);
            double cx = (box.a + box.d) / 2.0 - ex;
            double cy = (box.b + box.e) / 2.0 - ey;
            double cz = (box.c + box.f) / 2.0 - ez;
            double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // A zero-length vector would divide by zero, so it gives 0 degrees. The dot product is
            // divided by len only, so look is taken as unit length, and clamping keeps rounding
            // from pushing acos outside -1..1, where it would return NaN.
            double angle = len < 1e-6 ? 0.0
                    : Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                    (look.a * cx + look.b * cy + look.c * cz) / len))));

            for (Flagger.Flag flag : flagger.attack(attacker.aK(), attacker.e_(), distance, angle, now))
                announce(mc, flag);

            /** Horizontal bearing from the attacker to the victim, for hits on several targets. */
            double bearing = Math.toDegrees(Math.atan2(-cx, cz));
            for (Flagger.Flag flag : flagger.multiHit(attacker.aK(), attacker.e_(), vid, bearing, now))
                announce(mc, flag);
        }
    }

    /** FIREBALL AURA: a deflected fireball is a hit, deflect candidates are checked by aim. */
    private final Map<Integer, double[]> fireballs = new HashMap<Integer, double[]>();

    private void fireballs(ave mc, long now) {
        Set<Integer> seen = new HashSet<Integer>();
        /* A bomb gone from the world went off: remember a blast at its last spot. */
        Set<Integer> bombs = new HashSet<Integer>();
        // Entities that are vj or ws are both tracked as bombs here. Their position is refreshed
        // on every tick, so the blast lands at the last spot seen.
        for (pk e : mc.f.f) {
            if (!(e instanceof vj) && !(e instanceof ws)) continue;
            bombs.add(e.F());
            lastBomb.put(e.F(), new double[]{e.s, e.t, e.u});
        }
        Iterator<Map.Entry<Integer, double[]>> it = lastBomb.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, double[]> b = it.next();
            if (bombs.contains(b.getKey())) continue;
            double[] p = b.getValue();
            // The tick is stored as the fourth double. Blasts are appended in tick order, so the
            // oldest is always at the head of the deque.
            blasts.addLast(new double[]{p[0], p[1], p[2], tick});
            it.remove();
        }
        while (!blasts.isEmpty() && tick - blasts.peekFirst()[3] > BLAST_TICKS) blasts.removeFirst();
        for (pk e : mc.f.f) {
            if (!(e instanceof ws)) continue;
            seen.add(e.F());
            double[] last = fireballs.get(e.F());
            double dx = last == null ? 0.0 : e.s - last[0];
            double dy = last == null ? 0.0 : e.t - last[1];
            double dz = last == null ? 0.0 : e.u - last[2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Both step lengths must exceed 0.05, which keeps the division below away from zero
            // and ignores jitter.
            if (last != null && len > 0.05 && last[6] > 0.05) {
                // The cosine between this step and the stored previous step. Below -0.5 means the
                // direction turned by more than 120 degrees.
                double dot = (dx * last[3] + dy * last[4] + dz * last[5]) / (len * last[6]);
                /** A deflection is a reversal after at least 3 ticks of flight. */
                if (dot < -0.5 && last[7] >= 3.0) deflected(mc, e, now);
            }
            /* movement under 0.05 per tick is a stalled frame: it only ages the run */
            if (len > 0.05 || last == null) {
                // Layout: {x, y, z, dx, dy, dz, step length, ticks flown}. A first sighting has
                // zero motion and age 0.
                fireballs.put(e.F(), new double[]{e.s, e.t, e.u, dx, dy, dz, len,
                        last == null ? 0.0 : last[7] + 1.0});
            } else {
                last[7] += 1.0; /* stalled frames still age the run */
            }
        }
        // Drops fireballs that are no longer in the world, so a reused id starts a fresh run.
        fireballs.keySet().retainAll(seen);
    }

    /** Last positions of live bombs, and recent blasts as {x, y, z, tick}. */
    private final Map<Integer, double[]> lastBomb = new HashMap<Integer, double[]>();
    private final ArrayDeque<double[]> blasts = new ArrayDeque<double[]>();
    /** How long a blast counts, in ticks. */
    private static final int BLAST_TICKS = 60;
    /** Distance within which a blast counts as a boost. */
    private static final double BLAST_RANGE = 8.0;

    private boolean nearBlast(wn p) {
        for (double[] b : blasts) {
            double dx = b[0] - p.s, dy = b[1] - p.t, dz = b[2] - p.u;
            // Compares squared distances to avoid a square root: 8 blocks is 64.
            if (dx * dx + dy * dy + dz * dz <= BLAST_RANGE * BLAST_RANGE) return true;
        }
        return false;
    }

    private void deflected(ave mc, pk ball, long now) {
        wn who = null;
        int candidates = 0;
        for (wn p : mc.f.j) {
            Integer swung = swingTick.get(p.aK());
            if (swung == null || tick - swung > SWING_WINDOW) continue;
            if (p.g(ball) > 5.5) continue;
            candidates++;
            who = p;
        }
        if (candidates != 1 || !(who instanceof bex)) return;
        aui look = who.d(1.0F);
        double cx = ball.s - who.s, cy = ball.t + ball.K / 2.0F - (who.t + who.aS()), cz = ball.u - who.u;
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The ball sits at the eye position, so no angle can be taken and the deflection is
        // ignored.
        if (len < 1e-6) return;
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0,
                (look.a * cx + look.b * cy + look.c * cz) / len))));
        for (Flagger.Flag flag : flagger.fireballHit(who.aK(), who.e_(), angle, now))
            announce(mc, flag);
    }

    /** Cheap geometry helpers for the movement checks (read-only world queries). */
    private static boolean onWater(adm world, wn p) {
        double[][] corners = {{0.3, 0.3}, {0.3, -0.3}, {-0.3, 0.3}, {-0.3, -0.3}};
        for (double[] c : corners) {
            afh b = world.p(new cj(p.s + c[0], p.t - 0.10, p.u + c[1])).c();
            // All four corner probes, 0.10 below the feet, must match. A player standing half over
            // an edge returns false.
            if (b.t() != arm.h) return false;
        }
        return true;
    }

    private static boolean inBlock(adm world, wn p) {
        // Both probes, at 0.3 and at 1.5 above the feet, must pass. A single non-matching block
        // returns false.
        for (double up : new double[]{0.3, 1.5}) {
            afh b = world.p(new cj(p.s, p.t + up, p.u)).c();
            if (!b.d() || !b.t().c()) return false;
        }
        return true;
    }

    private static boolean overVoid(adm world, wn p) {
        int x = ns.c(p.s), z = ns.c(p.u);
        // The scan runs from min(255, top) down to 0, which is up to 256 block lookups per player
        // per tick. A negative top returns false at once.
        int top = Math.min(255, ns.c(p.t));
        /** An unloaded column is unknown, not void. */
        if (top < 0 || !world.f(new cj(x, 0, z)).o()) return false;
        for (int y = top; y >= 0; y--) {
            if (world.p(new cj(x, y, z)).c().t() != arm.a) return false;
        }
        return true;
    }

    private static boolean onIce(adm world, wn p) {
        afh b = world.p(new cj(p.s, p.t - 0.5, p.u)).c();
        return b == afi.aI || b == afi.cB;
    }

    private static boolean inWeb(adm world, wn p) {
        for (double up : new double[]{0.1, 1.5}) {
            if (world.p(new cj(p.s, p.t + up, p.u)).c() == afi.G) return true;
        }
        return false;
    }

    private static boolean softUnder(adm world, wn p) {
        /** Checks the block at the feet and the one just below. */
        for (double down : new double[]{0.0, 0.6}) {
            afh b = world.p(new cj(p.s, p.t - down, p.u)).c();
            if (b == afi.cE || b == afi.cx || b == afi.G
                    || b == afi.au || b == afi.bn
                    || b.t().d()) return true;
        }
        return false;
    }

    /** Known bed positions for BEDNUKER, scanned around the player. */
    private final List<cj> beds = new ArrayList<cj>();
    private Object bedsWorld;

    /** Next chunk of the incremental bed scan, spread over the ticks; -1 when done. */
    private int bedScanChunk = -1;
    private static final int EVIDENCE_LINES = 12;
    private static final long EVIDENCE_KEEP_MS = 60L * 60 * 1000;

    private void scanBeds(ave mc) {
        // The world is compared by reference, so any new world object clears the known beds and
        // restarts the scan from chunk 0.
        if (bedsWorld != mc.f) {
            bedsWorld = mc.f;
            beds.clear();
            bedScanChunk = 0;
        }
        if (bedScanChunk < 0) return;
        // r = 6 gives a 13 by 13 square, 169 chunks. At 3 chunks per tick the scan takes 57 ticks.
        int r = 6, side = 2 * r + 1;
        // Flooring before the shift keeps negative coordinates in the right chunk. For example, x
        // = -0.5 floors to -1, and -1 >> 4 = -1.
        int pcx = (int) Math.floor(mc.h.s) >> 4, pcz = (int) Math.floor(mc.h.u) >> 4;
        /** Three chunks per tick, 169 chunks in all. */
        for (int n = 0; n < 3 && bedScanChunk < side * side; n++, bedScanChunk++) {
            // The centre is recomputed on every tick from the current position. Index 14 maps to
            // cx = pcx - 5 and cz = pcz - 5.
            int cx = pcx - r + bedScanChunk % side, cz = pcz - r + bedScanChunk / side;
            amy c = mc.f.N().d(cx, cz);
            if (c == null || c.f()) continue;
            for (amz sec : c.h()) {
                if (sec == null || sec.a()) continue;
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            // At most 64 beds are kept. Any further matches in the scan are
                            // skipped.
                            if (sec.b(x, y, z) == afi.C && beds.size() < 64) {
                                beds.add(new cj((cx << 4) + x,
                                        sec.d() + y, (cz << 4) + z));
                            }
                        }
                    }
                }
            }
        }
        if (bedScanChunk >= side * side) bedScanChunk = -1; /* done: re-scan on the next world */
    }

    /** A bed was broken by the named player: measure the distance to the nearest known bed that is gone. */
    void bedBroken(String breaker) {
        ave mc = ave.A();
        if (breaker == null || mc.f == null || !active() || !config.flagger || !flags.allowed("flagger")) return;
        wn p = mc.f.a(breaker);
        if (!(p instanceof bex)) return;
        /** Only known beds get validated; the gone ones are dropped. */
        double ex = p.s, ey = p.t + p.aS(), ez = p.u;
        double best = Double.MAX_VALUE;
        for (Iterator<cj> it = beds.iterator(); it.hasNext(); ) {
            cj b = it.next();
            if (mc.f.p(b).c() != afi.C) {
                it.remove();
                /** Distance from the breaker's eyes to the bed. */
                double d = Math.sqrt((b.n() + 0.5 - ex) * (b.n() + 0.5 - ex)
                        + (b.o() + 0.3 - ey) * (b.o() + 0.3 - ey)
                        + (b.p() + 0.5 - ez) * (b.p() + 0.5 - ez));
                best = Math.min(best, d);
            }
        }
        // No known bed is gone, so there is no distance to report.
        if (best == Double.MAX_VALUE) return;
        for (Flagger.Flag flag : flagger.bedBroken(p.aK(), p.e_(), best, System.currentTimeMillis()))
            announce(mc, flag);
    }

    private static boolean holdsBlock(wn e) {
        zx held = e.bA();
        return held != null && held.b() instanceof yo;
    }

    private static int jumpLevel(wn e) {
        pf jump = e.b(pe.j);
        return jump == null ? 0 : jump.c() + 1;
    }

    /** Cheap wall probe for AUTOCLUTCH: solid block at foot/head height on any of the 4 sides. */
    private static boolean nearWall(adm world, wn p) {
        if (world == null) return false;
        double[][] sides = {{0.6, 0}, {-0.6, 0}, {0, 0.6}, {0, -0.6}};
        for (double[] d : sides) {
            for (int up = 0; up <= 1; up++) {
                cj pos = new cj(p.s + d[0], p.t + up + 0.1, p.u + d[1]);
                if (world.p(pos).c().t().c()) return true;
            }
        }
        return false;
    }

    /** The flagger's memory: every flag reported in this session, per player, FIFO-capped. */
    private final Map<String, Deque<String>> evidence = new LinkedHashMap<String, Deque<String>>();
    private final Map<String, Long> evidenceAt = new HashMap<String, Long>();

    /** Display names (keys are lowercased) and per-player flag counts for /lookout flags. */
    private final Map<String, String> evidenceName = new HashMap<String, String>();
    private final Map<String, Integer> evidenceCount = new HashMap<String, Integer>();
    private final File memoryFile;

    private void remember(Flagger.Flag flag) {
        // Keys are lowercased, so the same name in any case shares one evidence list, one count
        // and one timestamp.
        String key = flag.name.toLowerCase(Locale.ROOT);
        Deque<String> lines = evidence.get(key);
        if (lines == null) {
            lines = new ArrayDeque<String>();
            evidence.put(key, lines);
        }
        /** "HH:MM:SS CHECK value xHITS", compact enough for a report description. */
        lines.addLast(String.format(Locale.ROOT, "%tT %s %.2f x%d", new Date(), flag.check.name(),
                flag.value, flag.hits));
        while (lines.size() > EVIDENCE_LINES) lines.removeFirst();
        // Age is measured from the latest flag, so forgetOld() drops a player's whole history at
        // once, an hour after their last flag.
        evidenceAt.put(key, System.currentTimeMillis());
        evidenceName.put(key, flag.name);
        Integer n = evidenceCount.get(key);
        // The count keeps rising past EVIDENCE_LINES, while only the last 12 lines are kept.
        evidenceCount.put(key, n == null ? 1 : n + 1);
    }

    /** Distinct flagged check names for one player this hour, most recent check first. */
    List<String> flaggedChecks(String name) {
        forgetOld();
        Deque<String> lines = evidence.get(name.toLowerCase(Locale.ROOT));
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        if (lines != null) {
            // Newest line first. The set keeps each check's first, most recent, position.
            for (Iterator<String> it = lines.descendingIterator(); it.hasNext(); ) {
                String[] p = it.next().split(" ");
                if (p.length >= 2) out.add(p[1]);
            }
        }
        return new ArrayList<String>(out);
    }

    /** What the flagger saw of one player this hour, compact, report-sized (empty when nothing). */
    String evidenceOf(String name) {
        forgetOld();
        Deque<String> lines = evidence.get(name.toLowerCase(Locale.ROOT));
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (Iterator<String> it = lines.descendingIterator(); it.hasNext(); ) {
            String line = it.next();
            // The two extra characters leave room for the "; " separator. Output stays within 480
            // characters and stops at the first line that does not fit.
            if (out.length() + line.length() + 2 > 480) break;
            out.append(out.length() == 0 ? "" : "; ").append(line);
        }
        return out.toString();
    }

    /** Every flagged player this hour: {name, flagCount, latestCheck} rows, most-flagged first. */
    List<String[]> flaggedPlayers() {
        forgetOld();
        List<String[]> out = new ArrayList<String[]>();
        for (Map.Entry<String, Deque<String>> e : evidence.entrySet()) {
            String last = e.getValue().peekLast();
            // The check name is the second space-separated field, since "%tT" has no spaces. This
            // relies on the line format used in remember().
            String check = last == null ? "" : last.split(" ")[1];
            out.add(new String[]{evidenceName.get(e.getKey()), String.valueOf(evidenceCount.get(e.getKey())), check});
        }
        /** Numeric sort on the flag count. */
        Collections.sort(out, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                // Descending by count. Collections.sort is stable, so ties keep the order in which
                // players were first flagged.
                return Integer.parseInt(b[1]) - Integer.parseInt(a[1]);
            }
        });
        return out;
    }

    private void forgetOld() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = evidenceAt.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            if (now - e.getValue() < EVIDENCE_KEEP_MS) continue;
            evidence.remove(e.getKey());
            evidenceName.remove(e.getKey());
            evidenceCount.remove(e.getKey());
            it.remove();
        }
    }

    /** Title-compatible category for a flagger check, "other" when no category fits. */
    static String cheatOf(String check) {
        // A switch on a null String throws NullPointerException.
        switch (check) {
            case "KILLAURA":      return "killaura";
            case "REACH":         return "reach";
            case "AUTOBLOCK":     return "autoblock";

            case "OMNISPRINT":    return "omnisprint";
            case "HIGHJUMP":      return "speed";
            case "AUTOCLUTCH":    return "autoclutch";
            case "NOFALL":        return "nofall";
            case "BEDNUKER":      return "bednuker";
            case "VELOCITY":      return "velocity";
            case "STEP":
            case "LONGJUMP":
            case "PHASE":
            case "GLIDE":
            case "AIRJUMP":
            case "FASTLADDER":    return "speed";
            case "NOSLOW":        return "noslow";
            case "NOWEB":         return "speed";
            case "SPIDER":        return "speed";
            case "JESUS":         return "speed";
            case "BLINK":         return "blink";
            case "SCAFFOLD":
            case "TOWER":
            case "EAGLE":         return "scaffold";
            case "ANTIFIREBALL":  return "antifireball";
            case "ANTIVOID":      return "antivoid";
            case "SPEED":
            case "FLY":           return "speed";
            default:              return "other";
        }
    }

    /** Cross-game flag memory: by NAME only (no device identifier), persisted in the config dir. */
    private static FlagMemory memory = new FlagMemory();

    private BiConsumer<String, String> onFlag;

    /** The accumulated cross-game flag memory. */
    static FlagMemory memory() {
        return memory;
    }

    private void loadMemory() {
        try {
            if (memoryFile.isFile())
                memory = FlagMemory.parse(Files.readAllLines(memoryFile.toPath(), StandardCharsets.UTF_8),
                        System.currentTimeMillis());
        } catch (IOException | RuntimeException e) {
            memory = new FlagMemory(); // a corrupt or unreadable file never blocks the game
        }
    }

    private void saveMemory() {
        try {
            // Rewrites the whole file on every save.
            Files.write(memoryFile.toPath(), memory.lines(System.currentTimeMillis()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            /* best effort */
        }
    }

    void onFlag(BiConsumer<String, String> listener) {
        this.onFlag = listener;
    }

    /** How often each player was flagged since the last world change, appended in the chat line
        (never in the click command). */
    private final Map<String, Integer> flaggedTimes = new HashMap<String, Integer>();
    /**
     * Keyed by the exact name, unlike the lowercased evidence keys.
     */
    private int timesFlagged(String name) {
        Integer n = flaggedTimes.get(name);
        n = n == null ? 1 : n + 1;
        flaggedTimes.put(name, n);
        return n;
    }

    private void announce(ave mc, Flagger.Flag flag) {
        /* evidence is always collected, so a click report can carry the flagger's findings */
        remember(flag);
        // Evidence and the test log are written before the experimental check, so experimental
        // flags reach both.
        if (config.flaggerTest && testAllowed()) log(flag);
        /** Experimental checks only print a local test line: no memory, no report action. */
        if (flag.check.experimental) {
            if (flags.allowed("local_alerts"))
                Notifier.say(Notifier.Kind.FLAG, "\u00a78[TEST] \u00a7e\u2691 \u00a7f" + flag.name + " \u00a77"
                        + I18n.t("flagger.short." + flag.check.name()) + " \u00a78("
                        + String.format(Locale.ROOT, "%.2f", flag.value) + ")");
            return;
        }

        // When chat output is off or local alerts are not allowed, the cross-game memory is not
        // updated, onFlag is not called and timesFlagged is not counted.
        if (!config.flaggerChat) return;
        if (!flags.allowed("local_alerts")) return;
        if (!betaSaid) { // one line, on the screen, the first time a flag is printed this session
            betaSaid = true;
            Notifier.say(Notifier.Kind.FLAG, "\u00a78" + I18n.t("flagger.beta"));
        }

        boolean named = ChatText.isPlayerName(flag.name);
        Flagger.Category cat = flag.check.category;
        int times = timesFlagged(flag.name);
        /* one card: category, check and how to spot it in the hover, the report action and the
           weekly count in the line */
        long nowMs = System.currentTimeMillis();
        /* save only when recording says the memory changed */
        if (memory.record(flag.name, flag.check.name(), nowMs)) saveMemory();
        // The listener only hears flags that were printed, after the memory was recorded.
        if (onFlag != null) onFlag.accept(flag.name, flag.check.name());
        int week = memory.count(flag.name, nowMs);
        String hover = "\u00a7" + cat.color + "\u00a7l" + I18n.t("flagger.cat." + cat.name()) + "\u00a7r \u00a77- "
                + I18n.t("flagger.cat_note." + cat.name()) + "\n\u00a7f"
                + I18n.t("flagger.short." + flag.check.name()) + "\u00a77: "
                + I18n.t(CheatGuide.of(flag.check).whatKey()) + "\n\u00a7f"
                + I18n.t("cheats.spot") + " \u00a77"
                + I18n.t(CheatGuide.of(flag.check).spotKey())
                + (named ? "\n\n\u00a7e" + I18n.t("report.click") : "");
        Notifier.say(Notifier.Kind.FLAG, "\u00a7" + cat.color + "\u2691 \u00a7l"
                        + I18n.t("flagger.cat." + cat.name()).toUpperCase(Locale.ROOT)
                        + " \u00a7r\u00a7f" + flag.name + " \u00a77" + I18n.t("flagger.short." + flag.check.name())
                        + (times > 1 ? " \u00a78\u00d7" + times : "")
                        + (week > 1 ? " \u00a78\u00b7 " + I18n.t("flagger.week", week) : "")
                        + (named ? " \u00a78[" + Accent.chat() + I18n.t("flagger.report") + "\u00a78]" : ""),
                named ? "/lookout report " + flag.name + " flag:"
                        + cheatOf(flag.check.name()) : null,
                hover);
        Sounds.play(GameAlert.Sound.THREAT, config);
    }

    /** Whether the beta notice was already shown this session. */
    private boolean betaSaid;

    /** Append the flag to the on-disk test log. */
    private void log(Flagger.Flag flag) {
        // Tab-separated. %<tT reuses the same Date as %tF.
        String line = String.format(Locale.ROOT, "%tF %<tT\t%s\t%s\t%s\t%.3f\t%d%n",
                new Date(), lobby.mode(), flag.name, flag.check, flag.value, flag.hits);
        // Opened in append mode, so the log grows across sessions.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
            w.write(line);
        } catch (IOException e) {
            System.err.println("[Lookout] could not write the flagger log: " + e);
        }
    }

    /** Nametag suffix for a player. */
    String label(UUID uuid) {
        return label(uuid, null);
    }

    /** Nametag suffix, with the player's weekly flag count when no check is flagged right now. */
    String label(UUID uuid, String name) {
        // Checks are read before the config test, but the result is discarded when the flagger is
        // off.
        List<Flagger.Check> checks = flagger.flags(uuid);
        if (!config.flagger || !active()) return "";
        if (checks.isEmpty()) {
            int week = name == null ? 0 : memory.count(name, System.currentTimeMillis());
            return week > 0 ? "\u00a76\u2691 " + week + "\u00d7" : "";
        }
        Flagger.Check first = checks.get(0);
        return (first.experimental ? "\u00a7e\u2691 " : "\u00a76\u2691 ")
                + I18n.t("flagger.short." + first.name())
                + (first.experimental ? "?" : "");
    }

    /** Clears the per-world tracking when the world changes; the evidence is kept. */
    void onWorldChange() {
        // The evidence, the memory, tick, bed list and fireball and blast tracking are not cleared
        // here. The bed scan resets on its own when the world object changes.
        flaggedTimes.clear();
        flagger.reset();
        lastSwing.clear();
        swingTick.clear();
        lastHurt.clear();
    }
}
