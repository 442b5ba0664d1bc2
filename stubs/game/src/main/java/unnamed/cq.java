// Stands in for Minecraft 1.8.9 (EnumFacing) in the game stand-in; never shipped.
package unnamed;

/** The six directions. */
public enum cq {
    a(0, -1, 0), b(0, 1, 0), c(0, 0, -1), d(0, 0, 1), e(-1, 0, 0), f(1, 0, 0);

    final int x, y, z;

    cq(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
