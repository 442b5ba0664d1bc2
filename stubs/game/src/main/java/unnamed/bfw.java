// Stands in for Minecraft 1.8.9 (Framebuffer) in the game stand-in; never shipped.
package unnamed;

/** An off-screen frame buffer; no pixels here. */
public class bfw {

    public int c, d;

    public bfw(int width, int height, boolean depth) {
        c = width;
        d = height;
    }

    public void a() {}

    public void a(boolean viewport) {}

    public void a(float r, float g, float b, float a) {}

    public void e() {}

    public void f() {}
}
