package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;

import unnamed.auk;
import unnamed.aum;
import unnamed.auo;
import unnamed.ave;
import unnamed.avn;
import unnamed.bfl;
import unnamed.wn;

/**
 * The health difference in a fight: a small +2 / -1.5 floats under the crosshair while you
 * trade hits with a player, shown in hearts.
 *
 * <p>Their health is read from the scoreboard health objective when there is one, and from the
 * player itself otherwise; ours is our own live health.
 */
final class HealthDiff {

    /** How long a fight lasts after the last hit. */
    private static final long FIGHT_MS = 4_000L;

    private final LookoutConfig config;
    private final LookoutGame game;

    /** The player we last traded hits with, read for the diff. */
    private wn target;
    /**
     * The time of the last touch, checked against FIGHT_MS and the 1500 ms takeover window.
     */
    private long touchedAt;
    /**
     * Compared with the current press to tell a fresh press from a held one.
     */
    private boolean attackWas;
    private int hurtWas;

    private float alpha;
    private long frameAt;
    private String shown = "";
    private int colour = 0xFFFFFF;

    HealthDiff(LookoutConfig config, LookoutGame game) {
        this.config = config;
        this.game = game;
    }

    /** Runs on the client tick: spot a trade, then drop a fight that went quiet. */
    void tick() {
        ave mc = ave.A();
        if (!config.healthDiff || mc.h == null || mc.f == null || !game.inGameNow()) {
            target = null;
            return;
        }
        long now = System.currentTimeMillis();

        // Pressing attack on a player under the crosshair starts or freshens the fight.
        boolean attack = mc.t.ai.d() && mc.m == null;
        if (attack && mc.s != null && mc.s.d instanceof wn) {
            wn hit = (wn) mc.s.d;
            // A fresh press can switch to a new player. A held press only keeps the current target
            // alive, so sweeping across players while holding does not retarget.
            if (!attackWas || hit == target) {
                touch(hit, now);
            }
        }
        attackWas = attack;

        // Being hurt blames the nearest enemy within reach. It only starts a new fight, or
        // freshens the current one when that enemy is the target already shown.
        int hurt = mc.h.au;
        // A rise since the previous tick counts as a new hurt. A fall or an unchanged value is
        // ignored.
        if (hurt > hurtWas) {
            wn by = nearestEnemy(mc, 4.5);
            // A different enemy takes over only once the current fight has had no touch for 1500
            // ms.
            if (by != null && (target == null || now - touchedAt > 1500L || by == target)) {
                touch(by, now);
            }
        }
        hurtWas = hurt;

        // h is the same squared measure nearestEnemy compares with reach * reach, so 256 means 16
        // blocks.
        if (target != null && (now - touchedAt > FIGHT_MS || target.I || mc.f.a(target.F()) != target
                || target.h(mc.h) > 256 || !enemy(target))) {
            // Quiet fight, dead or unloaded target, too far away, or no longer an enemy.
            target = null;
        }
    }

    private void touch(wn player, long now) {
        if (!enemy(player)) {
            return;
        }
        target = player;
        touchedAt = now;
    }

    /** Whether this player counts as a foe: not you, not a party member, not spectating. */
    private boolean enemy(wn player) {
        ave mc = ave.A();
        if (player == null || player == mc.h || player.ax() || player.v()) {
            return false;
        }
        LobbyPlayer lp = game.findInLobby(player.e_());
        return lp == null || (!lp.partyMember && !lp.spectator);
    }

    /** The nearest enemy within reach of you, or null. */
    private wn nearestEnemy(ave mc, double reach) {
        wn best = null;
        // Squared reach, so no square root is needed per player. A player exactly at reach still
        // counts.
        double bestD = reach * reach;
        for (wn p : mc.f.j) {
            double d = p.h(mc.h);
            if (d <= bestD && enemy(p)) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Their health, read off the scoreboard: the below-name objective first, the tab list one
     * after, before falling back to the player's own health.
     */
    private static float healthOf(wn player) {
        auo board = player.cp();
        // 2 = below name, 0 = tab list.
        for (int slot : new int[]{2, 0}) {
            auk objective = board == null ? null : board.a(slot);
            if (objective == null) {
                continue;
            }
            aum score = board.c(player.e_()).get(objective);
            // Scores outside 1 to 100, such as 0 or an objective counting something else, are
            // skipped. The next slot or the player's own health is used instead.
            if (score != null && score.c() > 0 && score.c() <= 100) {
                return score.c();
            }
        }
        return player.bn(); // no usable score: fall back to their own health
    }

    /** Draws the fading diff under the crosshair. */
    void draw(int screenWidth, int screenHeight) {
        ave mc = ave.A();
        long now = System.currentTimeMillis();
        // dt is 0 on the first frame and at most 0.1 s, so a stall cannot jump the fade.
        float dt = frameAt == 0 ? 0F : Math.min(0.1F, (now - frameAt) / 1000F);
        frameAt = now;

        boolean on = target != null && config.healthDiff && mc.m == null && mc.h != null;
        if (on) {
            // Compare rounded-up health points and show the difference in hearts.
            int mine = (int) Math.ceil(mc.h.bn());
            int theirs = (int) Math.ceil(healthOf(target));
            int diff = mine - theirs;
            // Health points become hearts in halves. Mine 17 against theirs 14 gives diff 3 and
            // "+1.5". Diff -4 gives "-2", and diff 0 gives "0".
            String mag = Math.abs(diff) % 2 == 0 ? String.valueOf(Math.abs(diff) / 2)
                    : (Math.abs(diff) / 2) + ".5";
            shown = (diff > 0 ? "+" : diff < 0 ? "-" : "") + mag;
            colour = diff > 0 ? 0x55FF55 : diff < 0 ? 0xFF5555 : 0xFFFFFF;
        }
        // A full fade takes 0.15 s either way. While fading out, the last shown text and colour
        // stay.
        alpha += (on ? dt : -dt) / 0.15F;
        alpha = Math.max(0F, Math.min(1F, alpha));
        if (alpha <= 0.02F || shown.isEmpty()) {
            return;
        }

        avn font = mc.k;
        String heart = "\u2764";
        int w = font.a(shown) + 1 + font.a(heart);
        int x = (screenWidth - w) / 2;
        int y = screenHeight / 2 + 7;
        int alphaBits = Math.max(4, (int) (alpha * 255)) << 24;
        bfl.l();
        font.a(shown, (float) x, (float) y, alphaBits | colour);
        font.a(heart, (float) (x + font.a(shown) + 1), (float) y, alphaBits | 0xFF5555);
        bfl.c(1F, 1F, 1F, 1F);
    }
}
