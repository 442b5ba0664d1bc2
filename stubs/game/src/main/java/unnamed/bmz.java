// Stands in for Minecraft 1.8.9 (DefaultPlayerSkin) in the game stand-in; never shipped.
package unnamed;

import java.util.UUID;

/** The two default skins. */
public class bmz {

    private static final jy STEVE = new jy("textures/entity/steve.png");
    private static final jy ALEX = new jy("textures/entity/alex.png");

    public static jy a() { return STEVE; }

    /** Alex or Steve, as the id's hash is odd or even. */
    public static jy a(UUID id) { return (id.hashCode() & 1) == 1 ? ALEX : STEVE; }
}
