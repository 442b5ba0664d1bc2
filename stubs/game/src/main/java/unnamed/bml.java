// Stands in for Minecraft 1.8.9 (TextureUtil) in the game stand-in; never shipped.
package unnamed;

import java.awt.image.BufferedImage;

/** Texture uploads; ids are handed out, no pixels go anywhere. */
public class bml {

    private static int next = 1;

    public static int a() { return next++; }

    public static void a(int id) {}

    public static int a(int id, BufferedImage image, boolean blur, boolean clamp) { return id; }
}
