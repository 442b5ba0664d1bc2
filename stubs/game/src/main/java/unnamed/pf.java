// Stands in for Minecraft 1.8.9 (PotionEffect) in the game stand-in; never shipped.
package unnamed;

/** An effect on an entity. */
public class pf {

    private int amplifier;

    /** The level minus one. */
    public int c() { return amplifier; }
}
