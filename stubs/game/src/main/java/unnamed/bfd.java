// Stands in for Minecraft 1.8.9 (WorldRenderer) in the game stand-in; never shipped.
package unnamed;

/** Builds vertices for drawing; nothing is drawn here, so it keeps none. */
public class bfd {

    public void a(int mode, bmu format) {}

    public bfd b(double x, double y, double z) { return this; }

    public bfd a(double u, double v) { return this; }

    public bfd a(float r, float g, float b, float a) { return this; }

    public void d() {}
}
