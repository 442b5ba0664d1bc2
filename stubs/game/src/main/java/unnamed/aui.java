// Stands in for Minecraft 1.8.9 (Vec3) in the game stand-in; never shipped.
package unnamed;

/** A vector. */
public class aui {

    public final double a, b, c;

    public aui(double a, double b, double c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
