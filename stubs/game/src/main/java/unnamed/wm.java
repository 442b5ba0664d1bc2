// Stands in for Minecraft 1.8.9 (InventoryPlayer) in the game stand-in; never shipped.
package unnamed;

/** The player's inventory: 36 slots, the armour and the stack held by the cursor. */
public class wm extends oq {

    /** Armour from boots (0) to helmet (3). */
    public final zx[] b = new zx[4];
    /** Selected hotbar slot. */
    public int c;
    public zx cursor;

    public wm() { super("container.inventory", false, 36); }

    /**
     * Slots past the hotbar are read here too; the game gives null outside 0 to 8.
     */
    public zx h() { return items[c]; }

    public zx p() { return cursor; }
}
