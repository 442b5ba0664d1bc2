// Stands in for Minecraft 1.8.9 (ItemSword) in the game stand-in; never shipped.
package unnamed;

/** A sword. */
public class aay extends zw {

    public aay(String name) { super(name, 1); }
}
