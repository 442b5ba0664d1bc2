// Stands in for Minecraft 1.8.9 (Slot) in the game stand-in; never shipped.
package unnamed;

/** One slot of a container. */
public class yg {

    private final og inventory;
    private final int index;

    public yg(og inventory, int index) {
        this.inventory = inventory;
        this.index = index;
    }

    public zx d() { return inventory.a(index); }

    public boolean e() { return d() != null; }
}
