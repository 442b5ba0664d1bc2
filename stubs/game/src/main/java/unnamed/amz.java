// Stands in for Minecraft 1.8.9 (ExtendedBlockStorage) in the game stand-in; never shipped.
package unnamed;

/** A 16-block-high section of a chunk. */
public class amz {

    /**
     * Never set here, so every section reports a bottom of 0; Minecraft gives each section its
     * bottom height when it builds it.
     */
    private int y;
    private final afh[] blocks = new afh[4096];

    /** Whether it holds nothing but air. */
    public boolean a() {
        for (afh b : blocks) if (b != null && b != afi.a) return false;
        return true;
    }

    /** The block at section coordinates, 0 to 15 each. */
    public afh b(int x, int y, int z) {
        afh b = blocks[y << 8 | z << 4 | x];
        return b == null ? afi.a : b;
    }

    /** The world height of its bottom. */
    public int d() { return y; }
}
