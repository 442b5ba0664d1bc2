// Stands in for Minecraft 1.8.9 (Material) in the game stand-in; never shipped.
package unnamed;

/** What a block is made of. */
public class arm {

    public static final arm a = new arm(false);
    /** Water. */
    public static final arm h = new arm(false);

    private final boolean blocks;

    public arm(boolean blocksMovement) { blocks = blocksMovement; }

    /** Whether it stops an entity moving through it. */
    public boolean c() { return blocks; }

    /** Whether it is a liquid: of the stand-in's materials, only water. */
    public boolean d() { return this == h; }
}
