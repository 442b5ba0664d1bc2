// Stands in for Minecraft 1.8.9 (RenderHelper) in the game stand-in; never shipped.
package unnamed;

/** Item lighting switches; no lighting here. */
public class avc {

    public static void a() {}

    public static void c() {}
}
