/*
 * Checks that Flagger turns per-tick movement samples and combat events for a player into flags
 * that each name a Check. Every case runs on a fresh Flagger with ticks 50 ms apart, and pairs a
 * cheating pattern with a close one that must pass. Experimental checks flag only in test mode,
 * and each check flags a player only once within its cooldown.
 */
package fr.elnonia.core.flagger;

import fr.elnonia.core.flagger.Flagger.Check;
import fr.elnonia.core.flagger.Flagger.Flag;
import fr.elnonia.core.flagger.Flagger.Sample;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;

import static org.junit.jupiter.api.Assertions.*;

class FlaggerTest {
    /**
     * One player id shared by every sample, so all ticks build one player's history.
     */
    static final UUID ID = new UUID(0, 1);
    /**
     * Start time; each later tick is 50 ms after the one before.
     */
    static final long T0 = 1_000_000L;

    /** A tick at (x, y, z) facing yaw; opts: g on ground, u using an item, b blocking, w swing, s sprint, h hurt. */
    static Sample s(double x, double y, double z, String opts, double yaw) {
        // The h option sets the tenth argument to 9, otherwise 0; the other unnamed arguments stay
        // zero or false.
        return new Sample(ID, "Cheat", x, y, z, opts.contains("g"), opts.contains("u"), opts.contains("b"),
                opts.contains("w"), opts.contains("h") ? 9 : 0, 0, false, false, yaw, opts.contains("s"));
    }

    /** n ticks, 50 ms apart, on a fresh flagger; the checks flagged. */
    static Set<Check> run(boolean test, int n, IntFunction<Sample> tick) {
        // A new Flagger per run, so no history carries over between cases.
        Flagger f = new Flagger();
        f.testMode(test);
        Set<Check> out = EnumSet.noneOf(Check.class);
        // The checks from every tick are merged into one set.
        for (int i = 0; i < n; i++) for (Flag fl : f.accept(tick.apply(i), T0 + 50L * i)) out.add(fl.check);
        return out;
    }

    /**
     * Defaults to test mode, so experimental checks can fire too.
     */
    static Set<Check> run(int n, IntFunction<Sample> tick) {
        return run(true, n, tick);
    }

    @Test
    void walkingChecks() {
        // 0.6 blocks per tick on the ground flags SPEED, while 0.28 does not.
        assertTrue(run(40, i -> s(0, 64, i * 0.6, "g", 0)).contains(Check.SPEED));
        assertFalse(run(40, i -> s(0, 64, i * 0.28, "g", 0)).contains(Check.SPEED));
        // Boosted (a potion, a blast) moves the player on its own.
        assertFalse(run(40, i -> s(0, 64, i * 0.6, "g", 0).boosted(true)).contains(Check.SPEED));
        // Moving 0.25 per tick while using an item flags NOSLOW; 0.05 passes.
        assertTrue(run(30, i -> s(0, 64, i * 0.25, "gu", 0)).contains(Check.NOSLOW));
        assertFalse(run(30, i -> s(0, 64, i * 0.05, "gu", 0)).contains(Check.NOSLOW));
        // Sprinting toward +z with yaw 180 flags OMNISPRINT, while yaw 0 passes.
        assertTrue(run(30, i -> s(0, 64, i * 0.28, "gs", 180)).contains(Check.OMNISPRINT));
        assertFalse(run(30, i -> s(0, 64, i * 0.28, "gs", 0)).contains(Check.OMNISPRINT));
        // On the ground on the first surface kind flags JESUS; off the ground and with stuck set,
        // it passes.
        assertTrue(run(30, i -> s(0, 62, i * 0.2, "g", 0).surface(true, false)).contains(Check.JESUS));
        assertFalse(run(30, i -> s(0, 62, i * 0.2, "", 0).surface(true, false).stuck(true)).contains(Check.JESUS));
        // The first world flag while standing still flags PHASE.
        assertTrue(run(10, i -> s(0, 64, 0, "g", 0).world(true, false, false)).contains(Check.PHASE));
        assertFalse(run(10, i -> s(0, 64, 0, "g", 0)).contains(Check.PHASE));
        // Moving 0.3 per tick on the second surface kind, stuck, flags NOWEB; 0.05 passes.
        assertTrue(run(10, i -> s(0, 64, i * 0.3, "g", 0).surface(false, true).stuck(true)).contains(Check.NOWEB));
        assertFalse(run(10, i -> s(0, 64, i * 0.05, "g", 0).surface(false, true).stuck(true)).contains(Check.NOWEB));
        // Climbing a ladder at 0.3 per tick flags FASTLADDER; 0.12 passes.
        assertTrue(run(20, i -> s(0, 64 + i * 0.3, 0, "", 0).ladder(true).stuck(true)).contains(Check.FASTLADDER));
        assertFalse(run(20, i -> s(0, 64 + i * 0.12, 0, "", 0).ladder(true).stuck(true)).contains(Check.FASTLADDER));
        // Using, blocking and swinging together flags AUTOBLOCK; a swing alone does not.
        assertTrue(run(10, i -> s(0, 64, 0, "gubw", 0)).contains(Check.AUTOBLOCK));
        assertFalse(run(10, i -> s(0, 64, 0, "gw", 0)).contains(Check.AUTOBLOCK));
        // Stairs rise as fast as the walk; a step cheat climbs more than a block in place.
        assertTrue(run(10, i -> s(0, 64 + i * 0.5, i * 0.1, "g", 0)).contains(Check.STEP));
        assertFalse(run(10, i -> s(0, 64 + i * 0.4, i * 0.4, "g", 0)).contains(Check.STEP));
    }

    @Test
    void airChecks() {
        for (double v : new double[]{0.7, 0.3}) {
            double[] z = {0};
            Set<Check> got = run(40, i -> {
                // Every 15 ticks: 3 ground ticks moving 0.1, then 12 airborne ticks moving v. 0.7
                // must flag LONGJUMP and 0.3 must not.
                z[0] += i % 15 < 3 ? 0.1 : v;
                return s(0, i % 15 < 3 ? 64 : 64.5, z[0], i % 15 < 3 ? "g" : "", 0);
            });
            assertEquals(v > 0.5, got.contains(Check.LONGJUMP));
        }
        // Leaving the ground after tick 2 and rising 0.4 per tick reaches 2.8 blocks by tick 9 and
        // flags HIGHJUMP. 0.2 per tick reaches 1.2 blocks by tick 8 and passes.
        assertTrue(run(10, i -> s(0, 64 + 0.4 * Math.max(0, i - 2), 0, i < 3 ? "g" : "", 0)).contains(Check.HIGHJUMP));
        assertFalse(run(9, i -> s(0, 64 + 0.2 * Math.max(0, i - 2), 0, i < 3 ? "g" : "", 0)).contains(Check.HIGHJUMP));
        for (boolean again : new boolean[]{true, false}) {
            double[] y = {70};
            Set<Check> got = run(14, i -> {
                // After two ground ticks the player falls 0.2 per tick; with again set, ticks 5
                // and 10 rise 0.3 in mid-air, which must flag AIRJUMP.
                y[0] += i < 2 ? 0 : again && i % 5 == 0 ? 0.3 : -0.2;
                return s(0, y[0], 0, i < 2 ? "g" : "", 0);
            });
            assertEquals(again, got.contains(Check.AIRJUMP));
        }
        // Climbing in mid-air: up a wall is a spider, in the open a fly; a jump is over sooner.
        Set<Check> wall = run(20, i -> s(0, 64 + 0.2 * Math.max(0, i - 1), 0, i < 2 ? "g" : "", 0).wall(true));
        assertTrue(wall.contains(Check.SPIDER) && !wall.contains(Check.FLY));
        Set<Check> open = run(20, i -> s(0, 64 + 0.2 * Math.max(0, i - 1), 0, i < 2 ? "g" : "", 0));
        assertTrue(open.contains(Check.FLY) && !open.contains(Check.SPIDER));
        assertTrue(Collections.disjoint(EnumSet.of(Check.FLY, Check.SPIDER),
                run(9, i -> s(0, 64 + 0.2 * Math.max(0, i - 1), 0, i < 2 ? "g" : "", 0).wall(true))));
        // Falling a steady 0.1 per tick flags GLIDE, while the growing fall of 0.04 i² passes.
        assertTrue(run(30, i -> s(0, 100 - 0.1 * i, 0, i < 2 ? "g" : "", 0)).contains(Check.GLIDE));
        assertFalse(run(30, i -> s(0, 100 - 0.04 * i * i, 0, i < 2 ? "g" : "", 0)).contains(Check.GLIDE));
    }

    @Test
    void jumpsInPositionAndFalls() {
        // Standing still, then jumping 1.5 blocks every 13 ticks flags BLINK; jumps of 0.2 pass.
        assertTrue(run(30, i -> s(0, 64, (i / 13) * 1.5, "g", 0)).contains(Check.BLINK));
        assertFalse(run(30, i -> s(0, 64, (i / 13) * 0.2, "g", 0)).contains(Check.BLINK));
        for (boolean rescued : new boolean[]{true, false}) {
            double[] y = {64};
            Set<Check> got = run(12, i -> {
                // Falling 0.5 per tick with the second world flag set; when rescued, the player
                // rises from tick 9, which must flag ANTIVOID.
                y[0] += rescued && i >= 9 ? 0.5 : -0.5;
                return s(0, y[0], 0, "", 0).world(false, true, false);
            });
            assertEquals(rescued, got.contains(Check.ANTIVOID));
        }
        // A 5.4-block fall: no damage within half a second is a no-fall; hurt, a soft landing or a bucket is fair.
        assertTrue(run(25, i -> s(0, Math.max(64.6, 70 - 0.6 * i), 0, i >= 9 ? "g" : "", 0)).contains(Check.NOFALL));
        assertFalse(run(25, i -> s(0, Math.max(64.6, 70 - 0.6 * i), 0, i >= 11 ? "gh" : i >= 9 ? "g" : "", 0))
                .contains(Check.NOFALL));
        assertFalse(run(25, i -> s(0, Math.max(64.6, 70 - 0.6 * i), 0, i >= 9 ? "g" : "", 0).landing(false, true))
                .contains(Check.NOFALL));
        // A fall over the void stopped as the view snaps down; a wall beside makes the clutch fair.
        for (boolean wall : new boolean[]{false, true}) {
            double[] y = {64};
            Set<Check> got = run(20, i -> {
                // A 10-tick cycle: 2 ground ticks, 5 falling 0.5 each with the first aim value 10,
                // then back on the ground with the first aim value 85.
                int k = i % 10;
                boolean fall = k >= 2 && k < 7;
                if (fall) y[0] -= 0.5;
                return s(0, y[0], 0, fall ? "" : "g", 0).aim(k >= 7 ? 85 : 10, true, false, 0)
                        .world(false, fall, false).wall(wall);
            });
            assertEquals(!wall, got.contains(Check.AUTOCLUTCH));
        }
    }

    @Test
    void velocityAfterMeleeHits() {
        // Standing still through melee hits at ticks 1, 14 and 27 flags VELOCITY; moving 0.1 per
        // tick passes.
        for (double step : new double[]{0, 0.1}) {
            Flagger f = new Flagger();
            f.testMode(true);
            Set<Check> got = EnumSet.noneOf(Check.class);
            for (int i = 0; i < 40; i++) {
                for (Flag fl : f.accept(s(0, 64, i * step, "g", 0), T0 + 50L * i)) got.add(fl.check);
                // The hit is registered after the tick it happens on, so knockback is judged on
                // the ticks that follow.
                if (i % 13 == 1) f.meleeHit(ID);
            }
            assertEquals(step == 0, got.contains(Check.VELOCITY));
        }
    }

    @Test
    void bridgingChecksRunWithoutTestMode() {
        // Moving 0.3 per tick facing backwards with the first aim value 80 flags SCAFFOLD even
        // outside test mode; 0.2 passes.
        assertTrue(run(false, 40, i -> s(0, 64, i * 0.3, "g", 180).aim(80, true, false, 0)).contains(Check.SCAFFOLD));
        assertFalse(run(false, 40, i -> s(0, 64, i * 0.2, "g", 180).aim(80, true, false, 0)).contains(Check.SCAFFOLD));
        // Sneaking for one tick at each edge is too sharp for a hand; four ticks is a player.
        assertTrue(run(false, 60, i -> s(0, 64, i * 0.2, "g", 180).aim(80, true, i % 4 == 0, 0)).contains(Check.EAGLE));
        assertFalse(run(false, 60, i -> s(0, 64, i * 0.2, "g", 180).aim(80, true, i % 8 < 4, 0)).contains(Check.EAGLE));
        // Rising 0.3 per tick with the first aim value 85 flags TOWER; 0.1 passes.
        assertTrue(run(false, 30, i -> s(0, 64 + 0.3 * i, 0, "", 0).aim(85, true, false, 0)).contains(Check.TOWER));
        assertFalse(run(false, 30, i -> s(0, 64 + 0.1 * i, 0, "", 0).aim(85, true, false, 0)).contains(Check.TOWER));
    }

    @Test
    void hitsAndTestMode() {
        UUID a = new UUID(0, 2), b = new UUID(0, 3);
        for (boolean test : new boolean[]{true, false}) {
            Flagger f = new Flagger();
            f.testMode(test);
            Set<Check> got = EnumSet.noneOf(Check.class);
            for (int i = 0; i < 4; i++) {
                long now = T0 + 50L * i;
                for (Flag fl : f.attack(ID, "Cheat", 4.0, 10, now)) got.add(fl.check);
                for (Flag fl : f.fireballHit(ID, "Cheat", 120, now)) got.add(fl.check);
                for (Flag fl : f.bedBroken(ID, "Cheat", 7.0, now)) got.add(fl.check);
                // Turning round between two victims within 50 ms.
                for (Flag fl : f.multiHit(ID, "Cheat", i % 2 == 0 ? a : b, i % 2 * 180, now)) got.add(fl.check);
            }
            // Experimental checks flag in test mode only.
            assertEquals(test ? EnumSet.of(Check.REACH, Check.ANTIFIREBALL, Check.BEDNUKER, Check.KILLAURA)
                    : EnumSet.noneOf(Check.class), got);
        }
        Flagger f = new Flagger();
        f.testMode(true);
        for (int i = 0; i < 3; i++) {
            // The lower values never flag. The 2.5 and 90 attack flags on its third call, and the
            // victim swaps 1000 ms apart do not flag.
            assertTrue(f.attack(ID, "Cheat", 3.0, 10, T0 + i).isEmpty());
            assertEquals(i == 2 ? 1 : 0, f.attack(ID, "Cheat", 2.5, 90, T0 + i).size());
            assertTrue(f.fireballHit(ID, "Cheat", 20, T0 + i).isEmpty());
            assertTrue(f.bedBroken(ID, "Cheat", 4.0, T0 + i).isEmpty());
            assertTrue(f.multiHit(ID, "Cheat", i % 2 == 0 ? a : b, i % 2 * 180, T0 + 1000L * i).isEmpty());
        }
        // Only the KILLAURA flag from the third attack is held.
        assertEquals(List.of(Check.KILLAURA), f.flags(ID));
        // One flag per check and player within the cooldown; the list keeps the latest first.
        for (int i = 3; i < 6; i++) assertTrue(f.attack(ID, "Cheat", 2.5, 90, T0 + i).isEmpty());
        for (int i = 0; i < 3; i++) f.attack(ID, "Cheat", 4.0, 10, T0 + 10 + i);
        // REACH, newest, comes before KILLAURA.
        assertEquals(List.of(Check.REACH, Check.KILLAURA), f.flags(ID));
        // reset clears every player's flags.
        f.reset();
        assertTrue(f.flags(ID).isEmpty());
    }
}
