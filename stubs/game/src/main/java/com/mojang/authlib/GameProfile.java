// Stands in for authlib (com.mojang.authlib.GameProfile) in the game stand-in; never shipped.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/** A player's account: id, name and the properties (skin textures) the server sent. */
public class GameProfile {

    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    /**
     * Authlib rejects a null id with a blank name; this does not.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public PropertyMap getProperties() { return properties; }
}
