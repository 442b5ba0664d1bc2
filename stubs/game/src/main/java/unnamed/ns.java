// Stands in for Minecraft 1.8.9 (MathHelper) in the game stand-in; never shipped.
package unnamed;

/** Number helpers. */
public class ns {

    /** Rounds down to an int. */
    public static int c(double value) { return (int) Math.floor(value); }
}
