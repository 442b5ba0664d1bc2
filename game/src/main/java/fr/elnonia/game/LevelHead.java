package fr.elnonia.game;

import fr.elnonia.core.config.AppDir;
import fr.elnonia.core.config.Highlight;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.game.gui.Logo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.lwjgl.opengl.GL11;

import unnamed.a;
import unnamed.adm;
import unnamed.aul;
import unnamed.auq;
import unnamed.ave;
import unnamed.avn;
import unnamed.bfd;
import unnamed.bfl;
import unnamed.bfx;
import unnamed.biu;
import unnamed.bms;
import unnamed.pk;
import unnamed.wn;

final class LevelHead {

    private static final float TAG_SCALE = 0.02666667f;

    private final LookoutConfig config;
    private final LookoutGame game;

    private pk handled;
    private final Map<pk, Long> drawnWorld = new WeakHashMap<pk, Long>();
    private final Map<pk, Long> drawnMenu = new WeakHashMap<pk, Long>();

    private long frame;
    private long frameAt = System.nanoTime();

    private final Map<pk, long[]> frameWorld = new WeakHashMap<pk, long[]>();
    private final Map<pk, long[]> frameMenu = new WeakHashMap<pk, long[]>();

    private static final long SAME_FRAME_NS = 400000L;

    /** Players labelled since the last HUD pass (identity based). */
    private final Set<pk> sinceHud = Collections.newSetFromMap(new IdentityHashMap<pk, Boolean>());

    /** A new frame has started. */
    void newFrame() {
        if (traceUntil != 0) traceFlush();
        sinceHud.clear();
    }

    /** Players that already got a label this frame; the fallback skips them. */
    private final Set<pk> namedThisFrame = Collections.newSetFromMap(new IdentityHashMap<pk, Boolean>());

    /**
     * End of the world pass: labels nearby players the name hook did not reach this frame,
     * unless the hook fired on its own within the last second.
     */
    void worldDone(float partialTicks) {
        if (traceUntil != 0) {
            tWorld++;
            traceFlush();
        }
        try {
            // The fallback only runs when the name hook has been silent for a full second, except
            // in Lunar Forge mode, where it always runs. A NaN partialTicks aborts the pass but
            // still advances the frame in the finally block.
            if (Float.isNaN(partialTicks) || !game.isLunarForge() && System.nanoTime() - hookAt < 1_000_000_000L) return;
            ave mc = ave.A();
            if (mc.f == null || mc.af() == null || !ave.v()) return;
            biu rm = mc.af();
            for (wn p : new ArrayList<>(mc.f.j)) {
                if (p == null || namedThisFrame.contains(p)) continue;
                // interpolated position relative to the render view
                double x = p.P + (p.s - p.P) * partialTicks - rm.h;
                double y = p.Q + (p.t - p.Q) * partialTicks - rm.i;
                double z = p.R + (p.u - p.R) * partialTicks - rm.j;
                // 4096 is 64 squared, so only players within 64 blocks of the view get a fallback
                // label.
                if (x * x + y * y + z * z > 4096.0) continue;
                // The fallback flag keeps afterName from refreshing hookAt. Otherwise the fallback
                // would suppress itself for the next second.
                fallback = true;
                try {
                    afterName(p, x, y, z);
                } finally {
                    fallback = false;
                }
            }
        } finally {
            // The frame advances only after the fallback, so labels drawn by the fallback still
            // count toward the frame that just ended.
            frame++;
            frameAt = System.nanoTime();
            namedThisFrame.clear();
            sinceHud.clear();
        }
    }

    /** Whether {@code p} was already labelled in the current frame (a hook firing twice). */
    private boolean sameFrame(pk p, boolean world) {
        long now = System.nanoTime();
        // Frames are being counted: compare frame numbers.
        if (now - frameAt < 250_000_000L) {
            // Each put stores a fresh array holding the current frame number, so a second label
            // for the same player before worldDone advances the frame reports a duplicate. This
            // path is used only while worldDone has run within the last 250 ms.
            long[] last = (world ? frameWorld : frameMenu).put(p, new long[]{frame});
            return last != null && last[0] == frame;
        }
        // Without a recent frame count, non-Lunar clients fall back on sinceHud. It is cleared by
        // newFrame and worldDone, so a player counts once between two clears.
        if (!game.isLunarClient()) return !sinceHud.add(p);
        // No frame counter: treat labels closer than SAME_FRAME_NS as the same frame.
        Map<pk, Long> seen = world ? drawnWorld : drawnMenu;
        // On Lunar, two labels count as one frame only when they are under 0.4 ms apart (400000
        // ns).
        Long last = seen.put(p, now);
        return last != null && now - last < SAME_FRAME_NS;
    }

    private String tSelf = "-";   // dev trace
    int seenLabel, seenName, seenRider, noStats, drawn; // dev counters

    private long hookAt;        // last time the name hook fired outside the fallback
    private boolean fallback;   // currently inside the worldDone fallback
    private char ownTeam;       // last known own team colour
    private String ownTeamKey;  // last known own lobby team key
    private adm ownTeamWorld;   // world the cached team values belong to

    /** Appends a timestamped line to tags-trace.log while the file stays under 256 KiB. */
    private void traceWrite(String text) {
        File f = AppDir.file("tags-trace.log");
        // The log stops growing once it passes 256 KiB. Each line reopens the file in append mode.
        if (f == null || f.length() > 262_144) return;
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("HH:mm:ss").format(new Date())
                    + " [" + game.platformName() + "] " + text + "\n");
        } catch (IOException | RuntimeException ignored) {}
    }

    void startTrace() {
        traceWrite("trace start | lunar " + game.isLunarClient()
                + " | lunar forge mode " + game.isLunarForge());
        traceUntil = System.currentTimeMillis() + 10_000L;
        traceAt = System.currentTimeMillis();
        tWorld = tLabel = tName = tSame = tMark = tSneak = tFar = tSpec = 0;
    }

    private long traceUntil;     // 0 = not tracing
    private long traceAt;
    private int tWorld, tLabel, tName, tSame, tMark, tSneak, tFar, tSpec; // per-second trace counters

    private void traceFlush() {
        if (traceUntil == 0) return;
        long now = System.currentTimeMillis();
        // Counters are written and reset at most once per second.
        if (now - traceAt < 1000) return;
        traceWrite("world " + tWorld + " | tag hook " + tLabel + " | name hook " + tName
                + " | same frame " + tSame + " | marks " + tMark + " | sneaking " + tSneak
                + " | too far " + tFar + " | spectating " + tSpec + " | lunar " + game.isLunarClient()
                + " forge-lunar " + game.isLunarForge() + " | you: " + tSelf);
        traceAt = now;
        tWorld = tLabel = tName = tSame = tMark = tSneak = tFar = tSpec = 0;
        tSelf = "-";
        // The trace ends on the first flush after its 10 seconds run out, so the final line may
        // come late.
        if (now > traceUntil) { traceUntil = 0; traceWrite("trace end"); }
    }

    LevelHead(LookoutConfig config, LookoutGame game) {
        this.config = config;
        this.game = game;
    }

    /** Called by the mixin. {@code entity} is the entity the tag belongs to. */
    void label(pk entity, String text, double x, double y, double z, int maxDistance) {
        label(entity, text, x, y, z, maxDistance, true);
    }

    /** {@code fromTag=false}: called from the name hook rather than the tag hook. */
    private void label(pk entity, String text, double x, double y, double z, int maxDistance, boolean fromTag) {
        if (entity == null || text == null) return;
        ave mc = ave.A();
        String plain = a.a(text);
        wn p = entity instanceof wn ? (wn) entity : carrier(mc, entity, plain);
        if (p == null) return;
        if (!mc.af().a() && !game.isLunarClient()) return;
        if (p != entity) seenRider++;
        String name = p.e_();
        // A non-empty tag must contain the player's name. An empty tag passes, which is how the
        // local player gets a level when its own name is hidden.
        if (name == null || (!plain.isEmpty() && !plain.contains(name))) return;

        if (traceUntil != 0) {
            if (fromTag) tLabel++; else tName++;
            if (p.av()) tSneak++;
            if (p == mc.h) tSelf = (fromTag ? "tag" : "name") + " sneak=" + p.av()
                    + " shadow=" + mc.af().a()
                    + String.format(Locale.ROOT, " y=%.2f", y);
            traceFlush();
        }

        if (sameFrame(p, mc.af().a())) {
            // handled is set even for a duplicate, so the next afterName call for this player is
            // skipped once.
            if (fromTag) handled = p;
            if (traceUntil != 0) tSame++;
            return;
        }
        if (fromTag) handled = p;
        // The player is marked before the distance and spectator checks, so the fallback does not
        // retry a player rejected here.
        namedThisFrame.add(p);
        seenLabel++;

        pk eye = mc.ac();
        if (eye != null && p.h(eye) > maxDistance * maxDistance) { if (traceUntil != 0) tFar++; return; }
        if (spectating(p)) { if (traceUntil != 0) tSpec++; return; }

        boolean dev = game.isLookoutDev(p.aK());
        boolean mark = (dev || game.isLookoutUser(p.aK()))
                && (!p.av() || !game.lunarNameTags());
        RbwStats r = !"OFF".equals(config.levelheadFormat) && game.playingMode() == GameMode.RANKED
                && !game.streamerHides(name) ? game.rbwOf(name) : null;
        String shown = r != null && r.rank != null ? labelText(r) : null;
        if (shown == null) noStats++;

        // nothing to draw
        if (!mark && shown == null) return;
        drawn++;
        if (mark && traceUntil != 0) tMark++;

        boolean lunarLogo = game.lunarNameTags() && entity == p && !plain.isEmpty()
                && (p == mc.h || mark || LunarIcons.has(p.aK()));
        draw(mc, shown, mark, dev, lunarLogo, text, x, y + entity.K + 0.5, z, p.av());
    }

    /**
     * Finds the player a non-player tag belongs to: a player it rides (up to four levels),
     * else a player standing under it whose name appears in the tag.
     */
    private static wn carrier(ave mc, pk tag, String plain) {
        pk e = tag.m;
        // Follows the riding chain at most four steps, so a cyclic or very deep chain cannot loop
        // forever.
        for (int i = 0; e != null && i < 4; i++, e = e.m) {
            if (e instanceof wn) return (wn) e;   // the tag rides its player
        }
        if (mc.f == null) return null;
        for (wn p : mc.f.j) {
            String n = p.e_();
            // Names shorter than 3 characters are skipped, since they match inside unrelated tag
            // text too easily.
            if (n == null || n.length() < 3 || !plain.contains(n)) continue;
            double dx = p.s - tag.s;
            double dz = p.u - tag.u;
            double dy = tag.t - p.t;
            // The tag must be within 1 block horizontally and between 1 block below and 3.5 blocks
            // above the player's feet.
            if (dx * dx + dz * dz < 1.0 && dy > -1.0 && dy < 3.5) return p;
        }
        return null;
    }

    private void draw(ave mc, String shown, boolean mark, boolean dev, boolean lunarLogo,
                      String nameText, double x, double y, double z, boolean sneaking) {
        avn font = mc.af().c();
        if (font == null) font = mc.k;
        float k = config.levelheadScale / 100f;
        boolean hasLevel = shown != null;
        int w = hasLevel ? font.a(shown) : 0;
        boolean empty = nameText.isEmpty();
        boolean above = "ABOVE".equals(config.levelheadPos);
        int half = font.a(nameText) / 2;
        int shift = lunarLogo ? 6 : 0;
        int nameRight = half + shift + 3;

        bfl.E();
        bfl.b((float) x, (float) y, (float) z);
        GL11.glNormal3f(0.0f, 1.0f, 0.0f);
        bfl.b(-mc.af().e, 0.0f, 1.0f, 0.0f);
        bfl.b(mc.af().f, 1.0f, 0.0f, 0.0f);
        bfl.a(-TAG_SCALE, -TAG_SCALE, TAG_SCALE);
        if (sneaking) bfl.b(0.0f, 9.374999f, 0.0f);

        bfl.f();
        bfl.l();
        bfl.a(770, 771, 1, 0);

        // Pass 0 draws faintly without depth test (seen through walls), pass 1 fully with it.
        // Sneaking players only get the faint pass.
        for (int pass = 0; pass < 2; pass++) {
            boolean seen = pass == 1;
            if (sneaking && seen) continue;
            bfl.a(seen);
            if (seen || sneaking) bfl.j();
            else bfl.i();
            if (seen) { bfl.q(); bfl.a(-1.0f, -10.0f); }
            // With no name text, the mark goes 10 units left of the centred level text. Otherwise
            // it goes 10 units left of the name and logo.
            if (mark) markAt(empty ? -w * k / 2f - 10f : -half - shift - 10, -1.0f,
                    seen ? 255 : sneaking ? 0x30 : 0x40, dev);
            if (!hasLevel) continue;
            // Level text sits one unit right of the name, which ends at nameRight. For example, a
            // name 40 wide gives half 20; with the logo shift of 6 that is nameRight 29, so the
            // text starts at x 30. Above the name, or with no name, the text is centred.
            float tx = !above && !empty ? nameRight + 1 : -w * k / 2f;
            // With scale k = 1.5, centred text moves up by (8 - 12) / 2 = -2 to stay level with
            // the name. Text above the name moves up by -(12 + 2) = -14.
            float ty = empty ? (8 - 8 * k) / 2f
                    : above ? -(8 * k + 2) : (8 - 8 * k) / 2f;
            bfl.E();
            bfl.b(tx, ty, 0.0f);
            bfl.a(k, k, 1.0f);
            // The background is drawn only in the faint pass, so it appears once. levelheadBg is a
            // percentage, so 25 gives an alpha of 0.25.
            if (!seen && config.levelheadBg > 0) box(w, config.levelheadBg / 100f);
            font.a(shown, 0, 0, seen ? 0xFFFFFFFF : 0x20FFFFFF);
            bfl.F();
        }

        bfl.r();
        bfl.j();
        bfl.a(true);
        bfl.e();
        bfl.k();
        bfl.c(1.0f, 1.0f, 1.0f, 1.0f);
        bfl.F();
    }

    /** Draws the Lookout mark (the dev variant for devs) at (x, y). */
    private static void markAt(float x, float y, int alpha, boolean dev) {
        bfl.E();
        bfl.b(x, y, 0.0f);
        bfl.a(0.53333336f, 0.53333336f, 1.0f);
        if (dev) Logo.drawDevMark(0, 0, 1, alpha); else Logo.drawMark(0, 0, 1, alpha);
        bfl.F();
        bfl.l();
    }

    /** Black background quad of the given width and alpha behind the level text. */
    private static void box(int w, float alpha) {
        bfl.x();
        bfx t = bfx.a();
        bfd wr = t.c();
        wr.a(7, bms.f);
        // The quad pads the 8-unit text line by 1 unit on every side. It is drawn under the same
        // scale k as the text.
        wr.b(-1, -1, 0).a(0, 0, 0, alpha).d();
        wr.b(-1, 8, 0).a(0, 0, 0, alpha).d();
        wr.b(w + 1, 8, 0).a(0, 0, 0, alpha).d();
        wr.b(w + 1, -1, 0).a(0, 0, 0, alpha).d();
        t.b();
        bfl.w();
    }

    /** Called after an entity's name was rendered (and by the worldDone fallback). */
    void afterName(pk entity, double x, double y, double z) {
        if (!fallback) hookAt = System.nanoTime();
        if (!ave.A().af().a() && !game.isLunarClient()) return;
        // Players are recorded before any filter, so the fallback never relabels a player the hook
        // already saw this frame.
        if (entity instanceof wn) namedThisFrame.add(entity);
        // Non-player entities only matter when they ride something and show their name.
        if (!(entity instanceof wn)) {
            if (entity != null && entity.m != null && entity.aN()
                    && ave.v())
                label(entity, entity.f_().d(), x, y, z, 64, false);
            return;
        }

        ave mc = ave.A();
        wn p = (wn) entity;
        boolean self = p == mc.ac();
        if (!self && config.teamArrow) teamArrow(mc, p, x, y, z);
        // already labelled by the tag hook
        if (handled == entity) { handled = null; return; }
        seenName++;
        if (!ave.v()
                || (self && mc.t.aB == 0)
                || p.f(mc.h) || p.l != null) return;

        double distSq = mc.ac() == null ? 0.0 : p.h(mc.ac());
        // room for the below-name score line
        if (!p.av() && distSq < 100.0 && mc.f.Z().a(2) != null)
            y += 0.276f;
        if (!nameShown(mc, p)) {
            // With the name hidden, the local player still gets a label: an empty text on
            // non-Lunar clients, so the name check in label passes.
            if (self) label(p, game.lunarNameTags() ? p.f_().d() : "", x, y, z, 64, false);
            return;
        }
        label(p, p.f_().d(), x, y, z, 64, false);
    }

    /** Prints tag details of the six nearest players to standard output. */
    void dumpNearby() {
        ave mc = ave.A();
        if (mc.f == null || mc.h == null) return;
        List<wn> players = new ArrayList<>(mc.f.j);
        players.sort((first, second) -> Double.compare(first.h(mc.h), second.h(mc.h)));
        int n = 0;
        for (wn p : players) {
            // The list includes the local player at distance 0, so that player is always one of
            // the six.
            if (n++ >= 6) break;
            auq team = p.bO();
            StringBuilder b = new StringBuilder("[Lookout] tag dump: ").append(p.e_())
                    .append(" self=").append(p == mc.h)
                    .append(" dist=").append(String.format(Locale.ROOT, "%.1f", Math.sqrt(p.h(mc.h))))
                    .append(" display='").append(p.f_().d()).append("'")
                    .append(" team=").append(team == null ? "-" : team.b() + "/" + team.i())
                    .append(" invisible=").append(p.f(mc.h))
                    .append(" sneak=").append(p.av());
            for (pk rider = p.l; rider != null; rider = rider.l) {
                b.append(" rider=").append(rider.getClass().getSimpleName()).append("('").append(rider.aM())
                        .append("' shown=").append(rider.aN()).append(')');
            }
            for (pk e : mc.f.f) {
                if (e == p || e instanceof wn || !e.l_()) continue;
                double dx = e.s - p.s;
                double dz = e.u - p.u;
                double dy = e.t - p.t;
                // Only entities within 3 blocks horizontally and from 2 blocks below to 5 above
                // the player are listed.
                if (dx * dx + dz * dz > 9.0 || dy < -2.0 || dy > 5.0) continue;
                b.append(String.format(Locale.ROOT, " near=%s('%s' d=%.1f,%.1f,%.1f riding=%s)",
                        e.getClass().getSimpleName(), e.aM(), dx, dy, dz,
                        e.m == null ? "-" : e.m.getClass().getSimpleName()));
            }
            System.out.println(b);
        }
    }

    /** Draws a small arrow in the team colour above a teammate's head while in game. */
    private void teamArrow(ave mc, wn p, double x, double y, double z) {
        if (!game.inGameNow() || mc.h == null || p.f(mc.h) || !ave.v()) return;
        char colour = teammateColour(mc, p);
        if (colour == 0) return;
        int rgb = "TEAM".equals(config.teamArrowColor)
                ? mc.k.b(colour)
                : (Highlight.named(config.teamArrowColor,
                Highlight.GREEN)).rgb;
        // grows with distance past 8 blocks
        pk eye = mc.ac();
        double dist = eye == null ? 0.0 : Math.sqrt(p.h(eye));
        // With a size of 100 and a player 24 blocks away, s = 1 × 3 = 3, so the arrow is 18 units
        // wide and tall. Up to 8 blocks, s stays at size / 100.
        float s = config.teamArrowSize / 100f * (float) Math.max(1.0, dist / 8.0);
        float halfW = 6f * s;
        float h = 6f * s;
        // Thickness never scales below 0.75 of its setting, even for small arrows.
        float t = config.teamArrowThickness * Math.max(0.75f, s);
        // 16 units above the anchor, or 26 in ranked play when the level text sits above the name.
        float lift = 16
                + ("ABOVE".equals(config.levelheadPos) && game.playingMode() == GameMode.RANKED
                ? 10 : 0);   // clear the level text when it sits above the name
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;

        bfl.E();
        bfl.b((float) x, (float) (y + p.K + 0.5), (float) z);
        GL11.glNormal3f(0.0f, 1.0f, 0.0f);
        bfl.b((float) -Math.toDegrees(Math.atan2(-x, z)), 0.0f, 1.0f, 0.0f);
        bfl.a(-TAG_SCALE, -TAG_SCALE, TAG_SCALE);
        bfl.f();
        bfl.x();
        bfl.l();
        bfl.a(770, 771, 1, 0);
        bfl.p();
        bfl.a(false);
        bfl.i();
        // The outline is larger by the thickness and drawn first, so the coloured triangle covers
        // all of it except its rim.
        if (config.teamArrowOutline) marker(0, -lift, halfW + t, h + t, 0.08f, 0.08f, 0.1f, 0.9f, 0.0f);
        // The tip is raised by half the thickness so the outline's rim shows below it.
        marker(0, -lift - t * 0.5f, halfW, h, r, g, b, 1.0f, 0.25f);
        bfl.o();
        bfl.w();
        bfl.j();
        bfl.a(true);
        bfl.e();
        bfl.k();
        bfl.c(1.0f, 1.0f, 1.0f, 1.0f);
        bfl.F();
    }

    /**
     * Downward-pointing triangle with its tip at (x,y); the upper corners are lightened
     * towards white by {@code light}, shaded smoothly to the tip.
     */
    private static void marker(float x, float y, float halfW, float h, float r, float g, float b, float alpha,
                               float light) {
        // With light 0.25, a red channel of 0.2 becomes 0.2 + 0.8 × 0.25 = 0.4 at the upper
        // corners.
        float tr = r + (1.0f - r) * light;
        float tg = g + (1.0f - g) * light;
        float tb = b + (1.0f - b) * light;
        bfx t = bfx.a();
        bfd wr = t.c();
        bfl.j(7425);   // smooth shading
        wr.a(4, bms.f);
        // The upper corners sit 1.2 × h above the tip.
        wr.b(x - halfW, y - h * 1.2f, 0)
                .a(tr, tg, tb, alpha).d();
        wr.b(x, y, 0)
                .a(r, g, b, alpha).d();
        wr.b(x + halfW, y - h * 1.2f, 0)
                .a(tr, tg, tb, alpha).d();
        t.b();
        bfl.j(7424); // back to flat shading
    }

    /** A "V" shape of thickness {@code t} with its point at (x,y), built from two quads. */
    private static void chevron(float x, float y, float a, float h, float t, float r, float g, float b,
                                float alpha) {
        bfx t2 = bfx.a();
        bfd wr = t2.c();
        wr.a(7, bms.f);
        wr.b(x - a, y - h - t, 0).a(r, g, b, alpha).d();
        wr.b(x - a, y - h, 0).a(r, g, b, alpha).d();
        wr.b(x, y, 0).a(r, g, b, alpha).d();
        wr.b(x, y - t, 0).a(r, g, b, alpha).d();
        wr.b(x, y - t, 0).a(r, g, b, alpha).d();
        wr.b(x, y, 0).a(r, g, b, alpha).d();
        wr.b(x + a, y - h, 0).a(r, g, b, alpha).d();
        wr.b(x + a, y - h - t, 0).a(r, g, b, alpha).d();
        t2.b();
    }

    /** Spectating per the entity itself or per the lobby data. */
    private boolean spectating(wn p) {
        if (p.ax()) return true;
        LobbyPlayer lp = game.findInLobby(p.e_());
        return lp != null && lp.spectator;
    }

    /** Colour code of {@code p}'s team when it is the local player's team, else 0. */
    private char teammateColour(ave mc, wn p) {
        if (spectating(p)) return 0;
        if ("Solo".equals(game.modeName())) return 0;
        LobbyPlayer me = game.findInLobby(mc.h.e_());
        LobbyPlayer them = game.findInLobby(p.e_());

        // 'f' is the neutral colour, not a team
        boolean playing = me != null && me.teamColor != 0 && me.teamColor != 'f'
                && !spectating(mc.h);
        String myKey = me == null ? null : LobbyReader.teamKey(me);
        // remember the own team for when it can no longer be read, per world
        if (playing) { ownTeam = me.teamColor; ownTeamKey = myKey; ownTeamWorld = mc.f; }
        // The cached team key is valid only in the world it was read in. The cached colour is
        // likewise used only when ownTeamWorld matches.
        if (ownTeamWorld != mc.f) ownTeamKey = null;
        String ownKey = myKey != null ? myKey : ownTeamKey;

        if (ownKey != null) {
            String theirKey = them == null ? null : LobbyReader.teamKey(them);
            // When both players share a team key, the first character of that key is returned as
            // the colour.
            return theirKey != null && theirKey.equals(ownKey) ? ownKey.charAt(0) : 0;
        }
        char own;
        if (playing) own = me.teamColor;
        else own = ownTeamWorld == mc.f ? ownTeam : 0;

        // '7' is never treated as a shared team colour here.
        if (them != null && own != 0 && own != '7' && them.teamColor == own) return own;

        if (!playing) return 0;

        // Fall back on the scoreboard teams: take the last colour code of the prefix, else green.
        auq theirs = p.bO();
        auq mine = mc.h.bO();
        if (theirs == null || mine == null || !theirs.a(mine)) return 0;
        if (theirs instanceof aul) {
            String prefix = ((aul) theirs).e();
            // The loop starts at length - 2 so that i + 1 stays in range. The last colour code in
            // the prefix wins.
            for (int i = prefix.length() - 2; i >= 0; i--)
                if (prefix.charAt(i) == '\u00a7'
                        && "0123456789abcdef".indexOf(Character.toLowerCase(prefix.charAt(i + 1))) >= 0)
                    return Character.toLowerCase(prefix.charAt(i + 1));
        }
        // Scoreboard teammates whose prefix has no colour code get green ('a').
        return 'a';
    }

    /** Whether {@code p}'s scoreboard team lets the local player see the name tag. */
    private static boolean nameShown(ave mc, wn p) {
        auq theirs = p.bO();
        auq mine = mc.h.bO();
        // A player with no scoreboard team always shows a name.
        if (theirs == null) return true;
        switch (theirs.i()) {
            case b:
                return false;
            case c:
                // Cases c and d are opposites on theirs.a(mine). A viewer with no team sees the
                // name in both.
                return mine == null || theirs.a(mine);
            case d:
                return mine == null || !theirs.a(mine);
            default:
                return true;
        }
    }

    String labelText(RbwStats r) {
        // A missing rank falls back to the rank derived from elo.
        String rank = r.rank == null ? RbwStats.rankOf(r.elo) : r.rank;
        String c = "§" + RbwStats.colorOf(rank);
        switch (config.levelheadFormat) {
            case "RANK_ELO": return c + rank + " " + r.elo;
            case "BR_RANK": return c + "[" + rank + "]";
            case "BR_ELO": return c + "[" + r.elo + "]";
            case "RANK": return c + rank;
            case "ELO": return c + r.elo;
            case "DOT": return c + rank + " · " + r.elo;
            // An unknown format falls through to the bracketed form, e.g. "[rank 1200]" with the
            // rank's colour code.
            case "BR_RANK_ELO":
            default: return c + "[" + rank + " " + r.elo + "]";
        }
    }
}
