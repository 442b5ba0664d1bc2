// Stands in for authlib (com.mojang.authlib.minecraft.MinecraftProfileTexture) in the game stand-in; never shipped.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin or cape texture of a profile, by its URL. */
public class MinecraftProfileTexture {

    public enum Type { SKIN }

    private final String url;

    /**
     * The metadata is dropped, unlike authlib, which keeps it for getMetadata.
     */
    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.url = url;
    }

    public String getUrl() { return url; }

    /** The texture's file name, which names it in the skin cache. */
    public String getHash() { return url.substring(url.lastIndexOf('/') + 1); }
}
