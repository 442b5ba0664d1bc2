// Stands in for Minecraft 1.8.9 (ScaledResolution) in the game stand-in; never shipped.
package unnamed;

/** The GUI size: the window divided by the GUI scale (the largest keeping 320x240, or the set one). */
public class avr {

    private final int width, height, scale;

    public avr(ave mc) {
        int s = 1, max = mc.t.aL == 0 ? 1000 : mc.t.aL;
        while (s < max && mc.d / (s + 1) >= 320 && mc.e / (s + 1) >= 240) s++;
        scale = s;
        width = (int) Math.ceil((double) mc.d / s);
        height = (int) Math.ceil((double) mc.e / s);
    }

    public int a() { return width; }

    public int b() { return height; }

    public int e() { return scale; }
}
