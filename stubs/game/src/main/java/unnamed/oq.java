// Stands in for Minecraft 1.8.9 (InventoryBasic) in the game stand-in; never shipped.
package unnamed;

/** A plain inventory, as a server-opened window has. */
public class oq implements og {

    private final String title;
    private final boolean custom;
    public final zx[] items;

    /** {@code customName} false: the title is a translation key. */
    public oq(String title, boolean customName, int size) {
        this.title = title;
        this.custom = customName;
        this.items = new zx[size];
    }

    @Override
    public zx a(int slot) { return items[slot]; }

    @Override
    public int o_() { return items.length; }

    @Override
    public String e_() { return title; }

    @Override
    public eu f_() { return custom ? new fa(title) : new fb(title); }
}
