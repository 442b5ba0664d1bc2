// Stands in for Minecraft 1.8.9 (IInventory) in the game stand-in; never shipped.
package unnamed;

/** Slots holding item stacks, with a title. */
public interface og {

    zx a(int slot);

    int o_();

    /** The title, or its translation key. */
    String e_();

    eu f_();
}
