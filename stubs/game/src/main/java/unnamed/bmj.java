// Stands in for Minecraft 1.8.9 (TextureManager) in the game stand-in; never shipped.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Textures by name; nothing is uploaded here, so binding one does nothing. */
public class bmj {

    private final Map<String, Integer> made = new HashMap<>();

    public void a(jy texture) {}

    /** A name for a texture made in memory: "dynamic/NAME_N", N counting from 1 per name. */
    public jy a(String name, blz texture) {
        // Unlike the game, the texture is not registered, so nothing is kept under the returned
        // name.
        return new jy(String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, made.merge(name, 1, Integer::sum)));
    }
}
