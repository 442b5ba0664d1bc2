// Stands in for Minecraft 1.8.9 (ScreenShotHelper) in the game stand-in; never shipped.
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Saves the screen to screenshots/; the stand-in has no pixels, so the image is blank. */
public class avj {

    public static eu a(File gameDir, String name, int width, int height, bfw framebuffer) {
        // Minecraft names the file by timestamp when the name is null; this stub does not.
        File out = new File(new File(gameDir, "screenshots"), name);
        try {
            out.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
            return new fa("Saved screenshot as " + name);
        } catch (IOException e) {
            return new fa("Couldn't save screenshot: " + e.getMessage());
        }
    }
}
