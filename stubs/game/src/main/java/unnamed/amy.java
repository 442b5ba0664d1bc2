// Stands in for Minecraft 1.8.9 (Chunk) in the game stand-in; never shipped.
package unnamed;

/** A 16x256x16 column of blocks in 16-high sections; the host places no blocks, so they stay air. */
public class amy {

    /** What the client has for a chunk the server has not sent. */
    static final amy EMPTY = new amy();

    private final amz[] sections = new amz[16];

    /** The block at chunk coordinates; air outside the world's height. */
    public afh a(int x, int y, int z) {
        amz s = y >= 0 && y < 256 ? sections[y >> 4] : null;
        return s == null ? afi.a : s.b(x, y & 15, z);
    }

    /** Whether it is the empty stand-in for a chunk not sent. */
    public boolean f() { return this == EMPTY; }

    /** Whether it is loaded. */
    public boolean o() { return this != EMPTY; }

    public amz[] h() { return sections; }
}
