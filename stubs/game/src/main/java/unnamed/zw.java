// Stands in for Minecraft 1.8.9 (Item) in the game stand-in; never shipped.
package unnamed;

/** A kind of item. */
public class zw {

    public final String name;
    private final int maxStack;

    public zw(String name, int maxStack) {
        this.name = name;
        this.maxStack = maxStack;
    }

    public int j() { return maxStack; }
}
