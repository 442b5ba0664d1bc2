// Stands in for Minecraft 1.8.9 (Gui) in the game stand-in; never shipped.
package unnamed;

/** Drawing helpers; nothing is drawn here. */
public class avp {

    public static void a(int left, int top, int right, int bottom, int color) {}

    public static void a(int x, int y, float u, float v, int width, int height, float textureWidth, float textureHeight) {}

    public static void a(int x, int y, float u, float v, int uWidth, int vHeight, int width, int height,
                         float tileWidth, float tileHeight) {}
}
