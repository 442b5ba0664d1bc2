// Stands in for authlib (com.mojang.authlib.properties.PropertyMap) in the game stand-in; never shipped.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/** A profile's signed properties by name (the skin textures); values are kept as plain text. */
public class PropertyMap extends ForwardingMultimap<String, String> {

    /**
     * Holds strings, where authlib holds Property objects with signatures.
     */
    private final Multimap<String, String> properties = LinkedHashMultimap.create();

    @Override
    protected Multimap<String, String> delegate() { return properties; }
}
