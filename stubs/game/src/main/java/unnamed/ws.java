// Stands in for Minecraft 1.8.9 (EntityLargeFireball) in the game stand-in; never shipped.
package unnamed;

/** A fireball. */
public class ws extends pk {

    public ws(adm world) { super(world); }
}
