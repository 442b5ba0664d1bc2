// Stands in for Minecraft 1.8.9 (BlockPos) in the game stand-in; never shipped.
package unnamed;

/** A block position. */
public class cj {

    private final int x, y, z;

    public cj(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public cj(double x, double y, double z) { this(ns.c(x), ns.c(y), ns.c(z)); }

    /** The block the entity stands in. */
    public cj(pk e) { this(e.s, e.t, e.u); }

    public int n() { return x; }

    public int o() { return y; }

    public int p() { return z; }

    public cj a(int dx, int dy, int dz) { return new cj(x + dx, y + dy, z + dz); }

    public cj a(cq side) { return a(side.x, side.y, side.z); }

    public cj a() { return a(cq.b); }

    public cj b() { return a(cq.a); }

    public cj c() { return a(cq.c); }

    public cj d() { return a(cq.d); }

    public cj e() { return a(cq.e); }

    public cj f() { return a(cq.f); }

    @Override
    public boolean equals(Object o) {
        // Only another cj counts as equal here, while in the game any vector with the same three
        // coordinates does, mutable positions included.
        return o instanceof cj && ((cj) o).x == x && ((cj) o).y == y && ((cj) o).z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }
}
