/*
 * Judges other players from what the game shows of them: the caller feeds one Sample per player
 * per tick into accept and reports hits as they happen, and each call returns the flags it raised.
 * Per-player state lives in a Track keyed by UUID, holding the break counters every check shares
 * through check and the Motion of the current movement run; reset clears it all. A melee hit only
 * records where the victim stood, and accept judges the knockback on a later tick, so hits need a
 * sample before them.
 */
package fr.elnonia.core.flagger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The flagger's rules. It sees other players only as the game shows them: a position and a few
 * states every tick (smoothed by the game over about three ticks), and the hits the game ties to
 * one attacker. Each check counts rule breaks; it flags once it has {@link Check#hits} of them
 * within {@link #WINDOW_MS}, and flags a player for a check at most once per {@link #COOLDOWN_MS}.
 * Movement rules pause while a player is hurt, boosted, riding, on ice or just teleported, where
 * the game moves them on its own. Experimental checks run in test mode only.
 */
public final class Flagger {

    /** What kind of cheat a check looks for, with its chat colour code. */
    public enum Category {
        COMBAT('c'), MOVEMENT('b'), BLOCKS('e');

        public final char color;

        Category(char color) {
            this.color = color;
        }
    }

    /** The checks; the released ones are those that are not experimental. */
    public enum Check {
        /**
         * The number is the breaks needed within the window; the two-argument constructor marks a
         * check experimental, so only the entries passing false run outside test mode.
         */
        KILLAURA(Category.COMBAT, 3),
        REACH(Category.COMBAT, 3),
        AUTOBLOCK(Category.COMBAT, 5),
        VELOCITY(Category.COMBAT, 3),
        ANTIFIREBALL(Category.COMBAT, 2),
        SPEED(Category.MOVEMENT, 10),
        FLY(Category.MOVEMENT, 5),
        GLIDE(Category.MOVEMENT, 5),
        HIGHJUMP(Category.MOVEMENT, 2),
        LONGJUMP(Category.MOVEMENT, 2),
        STEP(Category.MOVEMENT, 2),
        AIRJUMP(Category.MOVEMENT, 2),
        FASTLADDER(Category.MOVEMENT, 3),
        SPIDER(Category.MOVEMENT, 3),
        NOWEB(Category.MOVEMENT, 3),
        JESUS(Category.MOVEMENT, 10),
        PHASE(Category.MOVEMENT, 3),
        BLINK(Category.MOVEMENT, 2),
        OMNISPRINT(Category.MOVEMENT, 8),
        NOFALL(Category.MOVEMENT, 1),
        ANTIVOID(Category.MOVEMENT, 1),
        NOSLOW(Category.MOVEMENT, 8, false),
        SCAFFOLD(Category.BLOCKS, 10, false),
        TOWER(Category.BLOCKS, 5, false),
        EAGLE(Category.BLOCKS, 6, false),
        AUTOCLUTCH(Category.BLOCKS, 2),
        BEDNUKER(Category.BLOCKS, 1);

        public final Category category;
        /** Rule breaks needed for a flag. */
        final int hits;
        public final boolean experimental;

        Check(Category category, int hits) {
            this(category, hits, true);
        }

        Check(Category category, int hits, boolean experimental) {
            this.category = category;
            this.hits = hits;
            this.experimental = experimental;
        }
    }

    /** A flag: who, for what, the measure of the last rule break and the breaks counted. */
    public static final class Flag {
        public final String name;
        public final Check check;
        public final double value;
        public final int hits;

        Flag(String name, Check check, double value, int hits) {
            this.name = name;
            this.check = check;
            this.value = value;
            this.hits = hits;
        }
    }

    /** One tick of one player; the chained setters add what the world around them says. */
    public static final class Sample {
        final UUID id;
        final String name;
        final double x, y, z, yaw;
        final boolean onGround, usingItem, blocking, swing, riding, flying, sprinting;
        final int hurtTime, speedLevel;
        /**
         * These stay false or 0 until a setter sets them: wall, stuck and the landing flags left
         * false make rules like FLY and NOFALL stricter, while holdsBlock left false turns the
         * block rules off.
         */
        boolean wall, stuck, softLanding, waterBucket, holdsBlock, sneaking, onWater, inWeb, inBlock, overVoid,
                onIce, ladder, boosted;
        double pitch;
        int jumpLevel;

        /**
         * blocking: using a sword; swing: a swing started this tick; speedLevel: 0 without the
         * effect; flying: allowed to fly (the game does not say so of other players).
         */
        public Sample(UUID id, String name, double x, double y, double z, boolean onGround, boolean usingItem,
                      boolean blocking, boolean swing, int hurtTime, int speedLevel, boolean riding,
                      boolean flying, double yaw, boolean sprinting) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.onGround = onGround;
            this.usingItem = usingItem;
            this.blocking = blocking;
            this.swing = swing;
            this.hurtTime = hurtTime;
            this.speedLevel = speedLevel;
            this.riding = riding;
            this.flying = flying;
            this.yaw = yaw;
            this.sprinting = sprinting;
        }

        /** A solid block beside the feet or head. */
        public Sample wall(boolean wall) {
            this.wall = wall;
            return this;
        }

        /** In a liquid, on a ladder or in a web: places that move a player on their own. */
        public Sample stuck(boolean stuck) {
            this.stuck = stuck;
            return this;
        }

        /** Something under the feet that takes a fall (slime, hay, web, water...), or a water bucket in hand. */
        public Sample landing(boolean soft, boolean waterBucket) {
            this.softLanding = soft;
            this.waterBucket = waterBucket;
            return this;
        }

        /**
         * Pitch is in degrees, larger meaning further down, as the bridging, tower and clutch
         * rules read it.
         */
        public Sample aim(double pitch, boolean holdsBlock, boolean sneaking, int jumpLevel) {
            this.pitch = pitch;
            this.holdsBlock = holdsBlock;
            this.sneaking = sneaking;
            this.jumpLevel = jumpLevel;
            return this;
        }

        /** On a water surface (not in the water) without depth strider; in a web. */
        public Sample surface(boolean onWater, boolean inWeb) {
            this.onWater = onWater;
            this.inWeb = inWeb;
            return this;
        }

        /** Inside solid blocks; airborne over the void; on ice. */
        public Sample world(boolean inBlock, boolean overVoid, boolean onIce) {
            this.inBlock = inBlock;
            this.overVoid = overVoid;
            this.onIce = onIce;
            return this;
        }

        public Sample ladder(boolean ladder) {
            this.ladder = ladder;
            return this;
        }

        /** Under a potion effect or near a blast. */
        public Sample boosted(boolean boosted) {
            this.boosted = boosted;
            return this;
        }
    }

    static final long WINDOW_MS = 5000L;
    static final long COOLDOWN_MS = 20000L;
    /** How long movement rules pause after something moved the player on its own. */
    static final long CALM_MS = 1000L;
    /** Samples further apart than this start the movement over (the player was out of sight). */
    static final long GAP_MS = 1000L;
    /** Blocks in one tick past which a move is a teleport (a pearl, a respawn). */
    static final double TELEPORT = 2.0;
    /** When a hit's knockback should have shown. */
    static final long KNOCKBACK_MS = 500L;
    /** How long a hard landing may wait for its fall damage. */
    static final long DAMAGE_MS = 500L;

    /** What is known of one player; the movement part starts over after a gap or a teleport. */
    private static final class Track {
        /**
         * Indexed by Check ordinal: the breaks in the current window, when that window began, and
         * when the check last flagged.
         */
        final int[] hits = new int[Check.values().length];
        final long[] since = new long[hits.length], flaggedAt = new long[hits.length];
        /** Flagged checks, latest first. */
        final List<Check> flagged = new ArrayList<>();
        /**
         * The previous sample and its time, which accept compares each new sample against.
         */
        Sample last;
        long lastAt, calmUntil;
        Motion motion;
        /** The last melee hit taken: when and where. */
        long hitAt;
        double hitX, hitZ;
        /** The last hit given, for hits on several targets. */
        UUID lastVictim;
        double lastBearing;
        long lastHitAt;
    }

    private static final class Motion {
        /** Horizontal and vertical speed, averaged over a few ticks. */
        double emaH, emaDy, lastDy;
        /** Where the player last stood (or was moved on their own), and the three last positions. */
        double groundY, takeoffX, takeoffZ;
        /**
         * Positions of the last three ticks, written at slot tick % 3, so the slot about to be
         * overwritten holds the position from three ticks back.
         */
        final double[][] ring = new double[3][];
        int tick;
        /** The fall in progress, its part over the void, and the pitch as it began. */
        double fallDist, voidFall, fallPitch;
        /** A hard landing waiting for its fall damage. */
        long landedAt;
        double landedFall;
        /**
         * Tick counters, each reset to 0 when its state ends; frozen counts ticks with no change
         * of position at all, for BLINK.
         */
        int airTicks, groundTicks, frozen, useTicks, blockTicks, ladderTicks, webTicks, sneakTicks;

        /**
         * Every reference point starts at the first position, so a new run begins with no rise, no
         * takeoff distance and no fall, and both averages at 0.
         */
        Motion(Sample s) {
            groundY = s.y;
            takeoffX = s.x;
            takeoffZ = s.z;
            for (int i = 0; i < 3; i++) ring[i] = new double[]{s.x, s.y, s.z};
        }
    }

    /**
     * Tracks are added on first mention and removed only by reset, so a player who leaves keeps
     * their counters until then.
     */
    private final Map<UUID, Track> tracks = new HashMap<>();
    private boolean test;

    /** Test mode runs the experimental checks too. */
    public void testMode(boolean on) {
        test = on;
    }

    /** Forgets everyone (a new world). */
    public void reset() {
        tracks.clear();
    }

    /** The checks a player was flagged for since the last reset, latest first. */
    public List<Check> flags(UUID id) {
        Track t = tracks.get(id);
        // The track's own list is returned, so later flags show up in it.
        return t == null ? Collections.<Check>emptyList() : t.flagged;
    }

    /** The player took a melee hit: their knockback is judged {@link #KNOCKBACK_MS} later. */
    public void meleeHit(UUID victim) {
        Track t = tracks.get(victim);
        // Without a prior sample there is no position to measure knockback from, so such a hit is
        // dropped.
        if (t == null || t.last == null) return;
        // The time of the last sample stands for the hit time, so accept judges the first sample
        // at least 500 ms after that sample.
        t.hitAt = t.lastAt;
        t.hitX = t.last.x;
        t.hitZ = t.last.z;
    }

    /** A hit: too far for an arm's reach (from the eyes to the hitbox), or looking away from the victim. */
    public List<Flag> attack(UUID attacker, String name, double distance, double angle, long now) {
        List<Flag> out = new ArrayList<>();
        Track t = track(attacker);
        // Three hits beyond 3.4 blocks within the window flag REACH; the distance is the value
        // reported.
        check(out, t, name, Check.REACH, distance > 3.4, distance, now);
        // Close up the centre of the hitbox can lie far off the view even on a fair hit.
        check(out, t, name, Check.KILLAURA, distance > 1.0 && angle > 60, angle, now);
        return out;
    }

    /** A hit on another victim than the last one, moments later and far off to the side. */
    public List<Flag> multiHit(UUID attacker, String name, UUID victim, double bearing, long now) {
        List<Flag> out = new ArrayList<>();
        Track t = track(attacker);
        // wrap brings the difference into -180..180 before abs, so a bearing of 350 after one of
        // 10 is a 20-degree turn, not 340.
        double turn = Math.abs(wrap(bearing - t.lastBearing));
        // The first hit has no last victim and a repeat hit on the same victim never counts, so
        // only switching targets within 250 ms by over 90 degrees breaks the rule.
        check(out, t, name, Check.KILLAURA,
                t.lastVictim != null && !victim.equals(t.lastVictim) && now - t.lastHitAt <= 250 && turn > 90,
                turn, now);
        // Updated whatever the result, so each hit is judged against the one just before it.
        t.lastVictim = victim;
        t.lastBearing = bearing;
        t.lastHitAt = now;
        return out;
    }

    /** A fireball sent back while looking away from it. */
    public List<Flag> fireballHit(UUID who, String name, double angle, long now) {
        List<Flag> out = new ArrayList<>();
        check(out, track(who), name, Check.ANTIFIREBALL, angle > 60, angle, now);
        return out;
    }

    /** A bed broken from further than a block can be reached (4.5 blocks, with room for lag). */
    public List<Flag> bedBroken(UUID who, String name, double distance, long now) {
        List<Flag> out = new ArrayList<>();
        check(out, track(who), name, Check.BEDNUKER, distance > 5.5, distance, now);
        return out;
    }

    /** One tick of one player: the movement, item and block rules. */
    public List<Flag> accept(Sample s, long now) {
        List<Flag> out = new ArrayList<>();
        Track t = track(s.id);
        Sample p = t.last;
        // The gap is measured before lastAt is overwritten; on a first sample p is null, so the
        // run starts fresh.
        long gap = now - t.lastAt;
        t.last = s;
        t.lastAt = now;
        // Anything that moves the player on their own pushes calm a full second past now, renewed
        // on every tick it lasts.
        if (s.hurtTime > 0 || s.boosted || s.riding || s.flying || s.onIce) t.calmUntil = now + CALM_MS;
        // This runs before the gap test, so knockback is judged even on a sample that starts a new
        // run; under 0.3 blocks from where the hit landed breaks the rule, and clearing hitAt
        // judges each hit once.
        if (t.hitAt != 0 && now - t.hitAt >= KNOCKBACK_MS) {
            double moved = Math.hypot(s.x - t.hitX, s.z - t.hitZ);
            // A wall or a liquid stops knockback, and so does a mount.
            check(out, t, s.name, Check.VELOCITY, moved < 0.3 && !s.wall && !s.stuck && !s.riding, moved, now);
            t.hitAt = 0;
        }
        // After more than a second unseen, the old positions say nothing about this move, so a
        // fresh Motion starts here and no movement rule runs.
        if (p == null || gap > GAP_MS) {
            t.motion = new Motion(s);
            return out;
        }
        Motion m = t.motion;
        double dx = s.x - p.x, dy = s.y - p.y, dz = s.z - p.z, h = Math.hypot(dx, dz);
        // calm covers the second after a hurt, boosted, riding, flying or icy sample; free also
        // leaves out liquids, ladders and webs.
        boolean calm = now < t.calmUntil, free = !calm && !s.stuck;

        // A blink and an anti-void rescue are jumps in position themselves, so they come before
        // teleports are set aside.
        check(out, t, s.name, Check.BLINK, !calm && m.frozen >= 10 && h > 1.0, h, now);
        // voidFall still holds the fall up to the previous tick: more than 3 blocks over the void,
        // then rising over 0.2 with under a block sideways, is a break.
        check(out, t, s.name, Check.ANTIVOID, !calm && m.voidFall > 3 && dy > 0.2 && h < 1, m.voidFall, now);
        // Over 2 blocks sideways, or upward, restarts the run; a downward drop of any size does
        // not, so long falls stay measured.
        if (h > TELEPORT || dy > TELEPORT) {
            t.motion = new Motion(s);
            return out;
        }
        m.frozen = h == 0 && dy == 0 ? m.frozen + 1 : 0;
        // Adds each drop while falling over the void and resets on any other tick, so drops of 0.5
        // then 0.8 give 1.3.
        m.voidFall = s.overVoid && dy < 0 ? m.voidFall - dy : 0;

        // Each Speed level raises the speed limits by a fifth: with level 1 the SPEED limit 0.42
        // becomes 0.504.
        double scale = 1 + 0.2 * s.speedLevel;
        // The new tick weighs 0.2, so a single 1-block move from rest lifts emaH only to 0.2 and
        // several fast ticks are needed to pass a limit; emaDy weighs 0.1 and reacts slower.
        m.emaH = m.emaH * 0.8 + h * 0.2;
        m.emaDy = m.emaDy * 0.9 + dy * 0.1;
        m.useTicks = s.usingItem ? m.useTicks + 1 : 0;
        m.blockTicks = s.blocking ? m.blockTicks + 1 : 0;
        m.ladderTicks = s.ladder ? m.ladderTicks + 1 : 0;
        m.webTicks = s.inWeb ? m.webTicks + 1 : 0;
        m.groundTicks = s.onGround ? m.groundTicks + 1 : 0;
        // How far the move turns from where the player faces: 0 straight ahead, 180 backwards.
        double off = h > 0.05 ? Math.abs(wrap(Math.toDegrees(Math.atan2(-dx, dz)) - s.yaw)) : 0;
        // Holding a block, looking steeply down and moving over 120 degrees from the facing:
        // walking backwards along an edge while placing.
        boolean bridging = s.holdsBlock && s.pitch > 70 && off > 120;

        // Walking: vanilla sprint-jumping averages about 0.36 blocks a tick; using an item slows to a fifth.
        check(out, t, s.name, Check.SPEED, free && m.emaH > 0.42 * scale, m.emaH, now);
        // The five-tick wait gives the player time to slow once the item is in use; after it, each
        // tick over 0.15 blocks (0.18 with Speed I) counts.
        check(out, t, s.name, Check.NOSLOW,
                free && s.onGround && m.useTicks >= 5 && h > 0.15 * scale, h, now);
        // Both this and the previous sample must be on the ground, so landing with sideways
        // momentum is left out.
        check(out, t, s.name, Check.OMNISPRINT,
                free && s.sprinting && s.onGround && p.onGround && h > 0.2 && off > 100, off, now);
        // onWater means standing on the surface, so any walk there over 0.1 blocks a tick counts;
        // ten such ticks are needed.
        check(out, t, s.name, Check.JESUS, free && s.onWater && h > 0.1, h, now);
        // Only calm holds this back, not liquids or ladders, so being inside blocks counts there
        // too.
        check(out, t, s.name, Check.PHASE, !calm && s.inBlock, h, now);
        check(out, t, s.name, Check.NOWEB, !calm && m.webTicks >= 3 && h > 0.15, h, now);
        // A ladder climbs 0.12 blocks a tick once a jump onto it has run out.
        check(out, t, s.name, Check.FASTLADDER, !calm && m.ladderTicks >= 6 && dy > 0.22, dy, now);
        // Using an item stops for a swing in vanilla, so a swing while blocking on is an auto-block.
        check(out, t, s.name, Check.AUTOBLOCK, s.swing && m.blockTicks >= 3, m.blockTicks, now);

        // Steps: the ground rises more than stairs would within three ticks, never leaving it.
        double[] back = m.ring[m.tick % 3];
        double rise = s.y - back[1];
        // Four ticks on the ground first, so a jump landing is not read as a step; the rise must
        // also beat 1.5 times the sideways distance, so 1.2 up over 0.5 across counts since 1.2 >
        // 0.75.
        check(out, t, s.name, Check.STEP, free && m.groundTicks >= 4 && rise > 1.0
                && rise > 1.5 * Math.hypot(s.x - back[0], s.z - back[2]), rise, now);
        // Written after the read and tick raised by one, so the next tick reads the next-oldest
        // slot.
        m.ring[m.tick++ % 3] = new double[]{s.x, s.y, s.z};

        // Jumps: a vanilla jump rises 1.25 blocks and is falling again after about six ticks.
        boolean air = free && !s.onGround;
        if (air) m.airTicks++;
        else {
            // Judged only on a real landing after five air ticks: 10 ticks ending 6 blocks from
            // takeoff average 0.6, over the 0.5 allowed without Speed.
            if (free && m.airTicks >= 5) {
                double far = Math.hypot(s.x - m.takeoffX, s.z - m.takeoffZ);
                check(out, t, s.name, Check.LONGJUMP, far / m.airTicks > 0.5 * scale, far, now);
            }
            m.airTicks = 0;
            m.groundY = s.y;
            m.takeoffX = s.x;
            m.takeoffZ = s.z;
        }
        // Height above the last ground point; the limit is 1.35 without jump boost and 2.05 with
        // level 1.
        check(out, t, s.name, Check.HIGHJUMP, air && s.y - m.groundY > 1.35 + 0.7 * s.jumpLevel,
                s.y - m.groundY, now);
        // Falling on the last tick then rising over 0.1 in mid-air, away from walls and after
        // three air ticks, is a second jump.
        check(out, t, s.name, Check.AIRJUMP, air && !s.wall && m.airTicks > 3 && m.lastDy < -0.05 && dy > 0.1,
                dy, now);
        // Still rising beside a wall after 8 air ticks (10 with jump boost I), past where a jump
        // alone would rise.
        check(out, t, s.name, Check.SPIDER, air && s.wall && m.airTicks > 8 + 2 * s.jumpLevel && dy > 0.05,
                dy, now);
        // After 12 air ticks away from walls, not falling at least 0.02 a tick counts; the air
        // ticks are the value.
        check(out, t, s.name, Check.FLY, air && !s.wall && m.airTicks > 12 + 2 * s.jumpLevel && dy > -0.02,
                m.airTicks, now);
        // After 15 air ticks, sinking by only 0.02 to 0.25 a tick counts as falling too slowly.
        check(out, t, s.name, Check.GLIDE, air && !s.wall && m.airTicks > 15 + 3 * s.jumpLevel
                && dy <= -0.02 && dy > -0.25, dy, now);
        // Stored after the air rules, so AIRJUMP always compares with the tick before.
        m.lastDy = dy;

        // Falls: more than 3 blocks (plus the jump boost) hurts unless something soft takes it.
        if (s.stuck) m.fallDist = 0;
        else if (dy < 0) {
            // The pitch at the first falling tick, which AUTOCLUTCH measures the downward turn
            // from.
            if (m.fallDist == 0) m.fallPitch = s.pitch;
            m.fallDist -= dy;
        } else if (m.fallDist > 0) {
            // A fall over the void stopped by a block placed as the view snapped down, with no
            // wall beside to build against.
            check(out, t, s.name, Check.AUTOCLUTCH, p.overVoid && !s.wall && s.holdsBlock && m.fallDist > 1.5
                    && s.pitch - m.fallPitch > 30, s.pitch - m.fallPitch, now);
            // A fall over 4.5 blocks plus the jump level, onto nothing soft and with no water
            // bucket, waits for its damage.
            if (m.fallDist > 4.5 + s.jumpLevel && !s.softLanding && !s.waterBucket) {
                m.landedAt = now;
                m.landedFall = m.fallDist;
            }
            m.fallDist = 0;
        }
        // A hurt sample in the wait cancels it; otherwise the first sample 500 ms or more later
        // counts, and NOFALL needs just that one break to flag.
        if (m.landedAt != 0 && s.hurtTime > 0) m.landedAt = 0;
        else if (m.landedAt != 0 && now - m.landedAt >= DAMAGE_MS) {
            check(out, t, s.name, Check.NOFALL, true, m.landedFall, now);
            m.landedAt = 0;
        }

        // Bridging: sprint speed backwards, tapping sneak for a tick or two at each edge, or
        // rising faster than jumping and placing allows (about 0.11 blocks a tick).
        check(out, t, s.name, Check.SCAFFOLD, free && bridging && !s.sneaking && m.emaH > 0.25 * scale,
                m.emaH, now);
        // The sneak run is counted while held and judged only when sneak is let go.
        if (s.sneaking) m.sneakTicks++;
        else {
            // A sneak of one or two ticks while bridging above an average of 0.15 is one break;
            // six flag.
            check(out, t, s.name, Check.EAGLE, free && bridging && m.sneakTicks > 0 && m.sneakTicks <= 2
                    && m.emaH > 0.15, m.sneakTicks, now);
            m.sneakTicks = 0;
        }
        // Looking down with a block, barely moving sideways, while the slow average rise stays
        // over 0.2 a tick (0.3 with jump boost I).
        check(out, t, s.name, Check.TOWER, free && s.holdsBlock && s.pitch > 60 && m.emaH < 0.1
                && m.emaDy > 0.2 + 0.1 * s.jumpLevel, m.emaDy, now);
        return out;
    }

    private Track track(UUID id) {
        // Hit reports create tracks too, so a player can gather combat breaks before any sample
        // arrives.
        return tracks.computeIfAbsent(id, k -> new Track());
    }

    /** Counts a rule break and adds a flag when the check has enough of them. */
    private void check(List<Flag> out, Track t, String name, Check c, boolean broke, double value, long now) {
        // Nothing is counted when the rule held or the check is experimental outside test mode, so
        // windows open only on breaks.
        if (!broke || c.experimental && !test) return;
        int i = c.ordinal();
        // since starts at 0, so the first break ever opens a window; a window runs from its first
        // break and is not extended, so breaks at 0, 3 and 6 s leave the third with a count of 1.
        if (now - t.since[i] > WINDOW_MS) {
            t.hits[i] = 0;
            t.since[i] = now;
        }
        // Once the count reaches the needed number, each further break in the window flags again
        // unless the same check flagged within 20 seconds; a flag does not reset the count.
        if (++t.hits[i] < c.hits || t.flagged.contains(c) && now - t.flaggedAt[i] < COOLDOWN_MS) return;
        t.flaggedAt[i] = now;
        // Removing before inserting at the front keeps one entry per check, latest first.
        t.flagged.remove(c);
        t.flagged.add(0, c);
        out.add(new Flag(name, c, value, t.hits[i]));
    }

    /** An angle brought into -180..180. */
    private static double wrap(double degrees) {
        // Java's % keeps the sign, so 540 is added to make it positive: -190 gives 350, then 350 -
        // 180 = 170.
        return ((degrees % 360) + 540) % 360 - 180;
    }
}
