// Stands in for Minecraft 1.8.9 (SkinManager) in the game stand-in; never shipped.
package unnamed;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;

/** Loads skins from the texture server; here each gets its name in the skin cache only. */
public class bnp {

    public jy a(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        return new jy("skins/" + texture.getHash());
    }
}
