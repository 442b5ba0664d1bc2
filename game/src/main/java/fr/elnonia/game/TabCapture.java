package fr.elnonia.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import unnamed.auk;
import unnamed.auo;
import unnamed.ave;
import unnamed.avr;
import unnamed.awh;
import unnamed.bfl;
import unnamed.bfw;

/**
 * Captures the client's own tab list to a PNG: the tab is drawn into an
 * off-screen frame buffer and its pixels are read back.
 */
final class TabCapture {

    private TabCapture() {}

    /**
     * The original tab drawing method, found by reflection as the three-argument
     * method whose name ends in {@code $lookout} and whose first parameter is an int.
     */
    static Method original(awh tab) {
        // getDeclaredMethods only lists a class's own methods, so superclasses are walked too,
        // stopping before Object.
        for (Class<?> c = tab.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().endsWith("$lookout")
                        && m.getParameterCount() == 3
                        && m.getParameterTypes()[0] == int.class) {
                    // The match may not be public, and the call below needs it to be callable.
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The client's own tab, as an image, or null when it cannot be drawn here.
     *
     * <p>The tab is drawn into an off-screen frame buffer, read back, and the
     * main frame buffer and colour are restored afterwards.
     */
    static BufferedImage capture(avr res) {
        ave mc = ave.A();
        // With either of these null there is nothing to draw from, and the caller reports it as a
        // tab that could not be drawn.
        if (mc.f == null || mc.q == null) {
            return null;
        }
        awh tab = mc.q.h();
        Method draw = original(tab);
        if (draw == null) {
            return null;
        }
        auo scoreboard = mc.f.Z();
        auk list = scoreboard.a(0);
        int w = mc.d;
        int h = mc.e;
        bfw fb = new bfw(w, h, true);
        try {
            // A pixel the tab did not touch has to read back clear, not with
            // whatever was last drawn into it.
            fb.a(0f, 0f, 0f, 0f);
            fb.f();
            fb.a(true);
            // Pixels are read back from here, so nothing may be tinted or the
            // capture comes out different from the screen.
            bfl.l();
            bfl.c(1f, 1f, 1f, 1f);
            draw.invoke(tab, res.a(), scoreboard, list);

            // Four bytes per pixel for RGBA, one per channel: 854x480 takes 1,639,680 bytes.
            ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // OpenGL rows start at the bottom; the image's start at the top.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // OpenGL's first row is the bottom one, so image row y reads GL row h-1-y;
                    // with w=854 and h=480, image row 0 starts at byte (479*854)*4 = 1,636,224.
                    int i = ((h - 1 - y) * w + x) * 4;
                    int r = pixels.get(i) & 0xFF;
                    int g = pixels.get(i + 1) & 0xFF;
                    int b = pixels.get(i + 2) & 0xFF;
                    int a = pixels.get(i + 3) & 0xFF;
                    // Packed as ARGB to match TYPE_INT_ARGB; the read alpha is kept, so untouched
                    // pixels stay transparent.
                    image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            return image;
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[Lookout] tab capture failed: " + e);
            return null;
        } finally {
            // This runs on success, on failure and after the early return inside the try alike, so
            // the screen's own frame buffer and a plain white colour are always back before the
            // next frame.
            fb.e();
            fb.a();
            mc.b().a(true);
            bfl.c(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Save the client's own tab as a PNG under LOCALAPPDATA/Lookout.
     * The returned string reports what happened.
     */
    static String save(avr res) {
        // Checked before capturing so that no off-screen drawing is done when there is nowhere to
        // save.
        String local = System.getenv("LOCALAPPDATA");
        if (local == null) return "no LOCALAPPDATA";
        BufferedImage image = capture(res);
        if (image == null) {
            return "the client's own tab could not be drawn here";
        }
        try {
            File out = new File(new File(local, "Lookout"), "client-tab.png");
            // An earlier capture under the same name is overwritten; the folder is made on the first.
            out.getParentFile().mkdirs();
            ImageIO.write(image, "png", out);
            return "saved " + out.getName();
        } catch (IOException e) {
            return "could not save: " + e.getMessage();
        }
    }
}
