package fr.elnonia.game;

import com.google.common.collect.Ordering;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import unnamed.auk;
import unnamed.auo;
import unnamed.ave;
import unnamed.avp;
import unnamed.avr;
import unnamed.awh;
import unnamed.bdc;
import unnamed.bfl;
import unnamed.bfw;
import unnamed.blz;
import unnamed.eu;
import unnamed.jy;

/** Finds the Lunar Client icon next to player names in the tab list, and
 * remembers which players have it.
 *
 * The tab list is drawn into an offscreen buffer and the rows are read back;
 * a player's icon slot that is not one flat colour counts as the icon. The
 * first icon found is copied into a texture. */
final class LunarIcons {
    private LunarIcons() {}

    /** Players seen with the icon. Never cleared; capped at 5000 entries. */
    private static final Set<UUID> SEEN =
        Collections.synchronizedSet(new HashSet<UUID>());

    private static final long EVERY_MS = 2500L;
    /** Width of the icon in GUI pixels. */
    static final int ICON_W = 9;
    /** Icon height in GUI pixels. */
    private static final int ICON_H = 8;
    /** Minimum number of non-flat cells, of the 72 in a slot, to count as an
     * icon. */
    private static final int MIN_ROUGH = 12;

    private static long lastScan;
    private static bfw framebuffer;
    private static ByteBuffer pixels;
    private static String lastResult = "not scanned yet";
    /** The icon itself, once seen. */
    private static jy icon;

    /** True when this player was seen with the icon. Never true before the
     * icon has been seen once. */
    static boolean has(UUID uuid) {
        return uuid != null && icon != null && SEEN.contains(uuid);
    }

    /** Number of players seen and the result of the last scan. */
    static String status() {
        return SEEN.size() + " seen, last scan: " + lastResult;
    }

    /** Draw the captured icon at the given position. */
    static void draw(int x, int y) {
        if (icon == null) {
            return;
        }
        ave.A().P().a(icon);
        bfl.l();
        bfl.c(1, 1, 1, 1);
        avp.a(x, y, 0, 0, ICON_W, ICON_H, ICON_W, ICON_H);
        bfl.i(0);
    }

    static void maybeScan(avr res) {
        long now = System.currentTimeMillis();
        // lastScan is set before scanning, so a failing scan also waits 2.5 s before the next try.
        if (now - lastScan < EVERY_MS) {
            return;
        }
        lastScan = now;
        try {
            lastResult = scan(res);
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            lastResult = "failed: " + e;
        }
    }

    private static String scan(avr res) throws ReflectiveOperationException {
        ave mc = ave.A();
        if (mc.f == null || mc.q == null || mc.h == null) {
            return "no world";
        }
        int s = res.e();
        // At scale 1 each GUI pixel is a single screen pixel, so rough() always compares a pixel
        // with itself and never fires.
        if (s < 2) {
            return "GUI scale 1: the icon cannot be told from text";
        }

        awh tab = mc.q.h();
        Method draw = TabCapture.original(tab);
        if (draw == null) {
            return "no client tab";
        }
        List<bdc> order = gameOrder(mc);
        if (order.isEmpty()) {
            return "no players";
        }
        // Same column layout as the tab list: at most 80 players, 20 rows per
        // column.
        int n = Math.min(order.size(), 80);
        int rows = n;
        int cols = 1;
        while (rows > 20) {
            cols++;
            rows = (n + cols - 1) / cols;
        }

        int width = res.a();
        int top = 10 + headerHeight(tab, mc, width);
        int w = mc.d;
        int h = mc.e;
        // The band is in screen pixels. With top 10, s 2 and 15 rows, it starts at 20 and is 270
        // high, cut at the screen bottom.
        int bandTop = top * s;
        int bandH = rows * 9 * s;
        if (bandTop + bandH > h) {
            bandH = h - bandTop;
        }
        if (bandH <= 0) {
            return "off screen";
        }

        // The buffer is replaced only when the screen size changes, and the old one is released
        // first.
        if (framebuffer == null || framebuffer.c != w || framebuffer.d != h) {
            if (framebuffer != null) {
                framebuffer.a();
            }
            framebuffer = new bfw(w, h, true);
            framebuffer.a(0, 0, 0, 0);
        }
        // The buffer only grows. clear() puts the write position back to 0 before the read.
        if (pixels == null || pixels.capacity() < w * bandH * 4) {
            pixels = BufferUtils.createByteBuffer(w * bandH * 4);
        }
        pixels.clear();

        auo scoreboard = mc.f.Z();
        auk list = scoreboard.a(0);
        // The finally block undoes the offscreen binding even when the draw call throws.
        try {
            framebuffer.f();
            framebuffer.a(true);
            bfl.l();
            bfl.c(1, 1, 1, 1);
            draw.invoke(tab, width, scoreboard, list);
            // The GL row origin is at the bottom, so the band's lowest row is at h - bandTop -
            // bandH.
            GL11.glReadPixels(0, h - bandTop - bandH, w, bandH, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            framebuffer.e();
            mc.b().a(true);
            bfl.c(1, 1, 1, 1);
        }

        Band band = new Band(pixels, w, bandH, bandTop, s);

        // Find the left and right edges of the tab background from the alpha
        // along the middle of the first row.
        int midY = top + 4;
        int rectLeft = -1;
        int rectRight = -1;
        for (int gx = 0; gx < width; gx++) {
            if (band.alpha(gx, midY) > 40) {
                if (rectLeft < 0) {
                    rectLeft = gx;
                }
                rectRight = gx;
            }
        }
        if (rectLeft < 0) {
            return "client tab not drawn";
        }

        // Column pitch from the background width, with 5 pixels between
        // columns.
        int left = rectLeft + 1;
        int total = (rectRight - rectLeft - 1);
        // Example: rectLeft 100, rectRight 401 and 3 columns give total 300 and pitch (300 - 10) /
        // 3 + 5 = 101.
        int pitch = (total - (cols - 1) * 5) / cols + 5;

        int found = 0;
        for (int r = 0; r < rows; r++) {
            int rowTop = top + r * 9;
            for (int c = 0; c < cols; c++) {
                // Players fill each column top to bottom; with 15 rows, column 1 row 2 is player
                // 17.
                int i = c * rows + r;
                if (i >= n) {
                    continue;
                }
                // The icon slot starts 9 GUI pixels into the column.
                int iconX = left + c * pitch + 9;
                // Count cells of the icon slot that are not one solid colour.
                int rough = 0;
                for (int dx = 0; dx < ICON_W; dx++) {
                    for (int dy = 0; dy < ICON_H; dy++) {
                        if (band.rough(iconX + dx, rowTop + dy)) {
                            rough++;
                        }
                    }
                }
                if (rough >= MIN_ROUGH) {
                    // Only the first icon found is copied; later matches only add players.
                    if (icon == null) {
                        icon = copyIcon(mc, band, iconX, rowTop);
                    }
                    UUID id = order.get(i).a().getId();
                    if (id != null && SEEN.size() < 5000) {
                        SEEN.add(id);
                    }
                    found++;
                }
            }
        }
        return found + " icons in " + n + " rows";
    }

    /** Copy one slot's icon pixels into a texture; pixels close to the slot's
     * corner colour become transparent. */
    private static jy copyIcon(ave mc, Band band, int gx, int gy) {
        int s = band.s;
        int iw = ICON_W * s;
        int ih = ICON_H * s;
        // Background colour is taken from the slot's top-left screen pixel.
        int bg = band.rgbAt(gx * s, gy * s);
        blz tex = new blz(iw, ih);
        int[] data = tex.e();
        for (int y = 0; y < ih; y++) {
            for (int x = 0; x < iw; x++) {
                int rgb = band.rgbAt(gx * s + x, gy * s + y);
                // Pixels outside the band, or within 12 per channel of the background, become
                // fully transparent; the rest are opaque.
                data[y * iw + x] = rgb >= 0 && !Band.close(rgb, bg, 12) ? 0xFF000000 | rgb : 0;
            }
        }
        tex.d();
        return mc.P().a("lookout_lunar_icon", tex);
    }

    /** The players in the order the tab list sorts them, using the tab's
     * static Ordering field when there is one. */
    @SuppressWarnings("unchecked")
    private static List<bdc> gameOrder(ave mc) throws ReflectiveOperationException {
        List<bdc> all = new ArrayList<bdc>(mc.h.a.d());
        // Searches awh and its superclasses, and the first static Ordering field found is used.
        // With none, the list keeps its original order.
        for (Class<?> c = awh.class; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Ordering.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Ordering<bdc> ordering = (Ordering<bdc>) f.get(null);
                    return ordering.sortedCopy(all);
                }
            }
        }
        return all;
    }

    private static int headerHeight(awh tab, ave mc, int width) {
        try {
            List<eu> texts = new ArrayList<eu>();
            // Text fields are collected in declared-field order, and the second one sets the
            // header height. Fewer than two, or a null second field, or any failure means no
            // header.
            for (Field f : tab.getClass().getDeclaredFields()) {
                if (eu.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    texts.add((eu) f.get(tab));
                }
            }
            if (texts.size() < 2 || texts.get(1) == null) {
                return 0;
            }
            int lines = mc.k.c(texts.get(1).d(), width - 50).size();
            // Each wrapped line adds mc.k.a pixels, plus one more.
            return lines * mc.k.a + 1;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    /** Pixels read back from the band of the screen the tab rows cover.
     * glReadPixels stores the rows bottom-up. */
    private static final class Band {
        final ByteBuffer px;
        final int w;
        final int h;
        final int top;
        final int s;

        Band(ByteBuffer px, int w, int h, int top, int s) {
            this.px = px;
            this.w = w;
            this.h = h;
            this.top = top;
            this.s = s;
        }

        /** Colour at a screen pixel position, or -1 outside the band. */
        int rgbAt(int x, int y) {
            int i = indexAt(x, y);
            if (i < 0) {
                return -1;
            }
            return (px.get(i) & 0xFF) << 16 | (px.get(i + 1) & 0xFF) << 8 | (px.get(i + 2) & 0xFF);
        }

        private int indexAt(int x, int y) {
            y -= top;
            if (x < 0 || x >= w || y < 0 || y >= h) {
                return -1;
            }
            // Row index is flipped because the read-back rows are stored bottom-up.
            int by = h - 1 - y;
            return (by * w + x) * 4;
        }

        /** Alpha at the centre of a GUI pixel. */
        int alpha(int gx, int gy) {
            // Samples the centre screen pixel of the GUI pixel.
            int i = indexAt(gx * s + s / 2, gy * s + s / 2);
            return i < 0 ? 0 : px.get(i + 3) & 0xFF;
        }

        /** True when any screen pixel of this GUI pixel differs from the
         * colour at its corner. */
        boolean rough(int gx, int gy) {
            int first = rgbAt(gx * s, gy * s);
            if (first < 0) {
                return false;
            }
            for (int i = 0; i < s; i++) {
                for (int j = 0; j < s; j++) {
                    int c = rgbAt(gx * s + i, gy * s + j);
                    if (c >= 0 && !close(c, first, 8)) {
                        return true;
                    }
                }
            }
            return false;
        }

        static boolean close(int a, int b, int tol) {
            // Compares the three colour bytes at shifts 0, 8 and 16; alpha is not compared.
            for (int sh = 0; sh <= 16; sh += 8) {
                if (Math.abs(((a >> sh) & 0xFF) - ((b >> sh) & 0xFF)) > tol) {
                    return false;
                }
            }
            return true;
        }
    }
}
