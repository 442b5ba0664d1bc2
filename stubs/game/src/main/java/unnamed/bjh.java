// Stands in for Minecraft 1.8.9 (RenderItem) in the game stand-in; never shipped.
package unnamed;

/** Draws items; nothing is drawn here. */
public class bjh {

    public void b(zx stack, int x, int y) {}

    /** The count and damage bar over an item. */
    public void a(avn font, zx stack, int x, int y, String count) {}
}
