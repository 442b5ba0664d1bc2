// Stands in for Minecraft 1.8.9 (GlStateManager) in the game stand-in; never shipped.
package unnamed;

/** OpenGL state changes: nothing is drawn here, so each does nothing. */
public class bfl {

    /**
     * The game's state manager passes each of these changes on to OpenGL, while here every call is
     * dropped and no state is kept.
     */
    public static void a(int func, float ref) {}

    public static void a(boolean mask) {}

    public static void a(float factor, float units) {}

    public static void a(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {}

    public static void a(float x, float y, float z) {}

    public static void b(float x, float y, float z) {}

    public static void b(float angle, float x, float y, float z) {}

    public static void c(float r, float g, float b, float a) {}

    public static void i(int texture) {}

    public static void j(int mode) {}

    public static void B() {}

    public static void C() {}

    public static void E() {}

    public static void F() {}

    public static void d() {}

    public static void e() {}

    public static void f() {}

    public static void i() {}

    public static void j() {}

    public static void k() {}

    public static void l() {}

    public static void m() {}

    public static void n() {}

    public static void o() {}

    public static void p() {}

    public static void q() {}

    public static void r() {}

    public static void w() {}

    public static void x() {}
}
