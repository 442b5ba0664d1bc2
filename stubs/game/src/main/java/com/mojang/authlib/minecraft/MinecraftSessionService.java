// Stands in for authlib (com.mojang.authlib.minecraft.MinecraftSessionService) in the game stand-in; never shipped.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.Map;

/**
 * The session server, which is not reachable here: profiles get no properties filled in, so
 * they have no textures, as for an account without a skin.
 */
public interface MinecraftSessionService {

    /**
     * Returns the profile untouched, where authlib fetches its properties from the session server.
     */
    default GameProfile fillProfileProperties(GameProfile profile, boolean requireSecure) { return profile; }

    default Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> getTextures(GameProfile profile, boolean requireSecure) {
        return Collections.emptyMap();
    }
}
