// Stands in for Minecraft 1.8.9 (AxisAlignedBB) in the game stand-in; never shipped.
package unnamed;

/** A box from (a, b, c) to (d, e, f). */
public class aug {

    public final double a, b, c, d, e, f;

    public aug(double a, double b, double c, double d, double e, double f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
