// Stands in for Minecraft 1.8.9 (EntityRenderer) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Mouse;

import java.util.ArrayList;

/** Draws a frame: the world, then the overlay, then the open screen. */
public class bfk {

    private final ave mc;

    public bfk(ave mc) { this.mc = mc; }

    public void a(float partialTicks, long nanoTime) {
        if (mc.f != null) {
            b(partialTicks, nanoTime);
            if (ave.v() || mc.m != null) mc.q.a(partialTicks);
        }
        if (mc.m != null) {
            avr res = new avr(mc);
            mc.m.a(Mouse.getX() * res.a() / mc.d, res.b() - Mouse.getY() * res.b() / mc.e - 1, partialTicks);
        }
    }

    public void b(float partialTicks, long nanoTime) { a(2, partialTicks, nanoTime); }

    /** The world pass: every entity but the view's own (unless seen from behind). */
    private void a(int pass, float partialTicks, long nanoTime) {
        pk view = mc.ac();
        biu rm = mc.af();
        rm.h = view.P + (view.s - view.P) * partialTicks;
        rm.i = view.Q + (view.t - view.Q) * partialTicks;
        rm.j = view.R + (view.u - view.R) * partialTicks;
        rm.e = view.y;
        rm.f = view.z;
        // Only entities are drawn, with no frustum check; the game also draws the view entity
        // while it is asleep.
        for (pk e : new ArrayList<>(mc.f.f)) if (e != view || mc.t.aB != 0) rm.a(e, partialTicks);
    }
}
