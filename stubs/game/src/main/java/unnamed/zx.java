// Stands in for Minecraft 1.8.9 (ItemStack) in the game stand-in; never shipped.
package unnamed;

/** A stack of items. */
public class zx {

    private final zw item;
    public int b;
    private final int damage;
    private dn tag;

    public zx(zw item, int count, int damage) {
        this.item = item;
        this.b = count;
        this.damage = damage;
    }

    public zx(zw item, int count) { this(item, count, 0); }

    public zx(zw item) { this(item, 1); }

    public zx(afh block, int count, int damage) { this(block.item, count, damage); }

    public zx(afh block, int count) { this(block.item, count); }

    public zx(afh block) { this(block.item); }

    public zw b() { return item; }

    public int c() { return item.j(); }

    public int i() { return damage; }

    public boolean n() { return tag != null; }

    public dn o() { return tag; }

    public static boolean a(zx a, zx b) {
        return a == null ? b == null : b != null && java.util.Objects.equals(a.tag, b.tag);
    }

    public zx k() {
        zx copy = new zx(item, b, damage);
        if (tag != null) {
            copy.tag = new dn();
            // Only the top-level map is copied, so nested tags such as display stay shared; the
            // game copies the whole tag deeply.
            copy.tag.map.putAll(tag.map);
        }
        return copy;
    }

    /** The custom name from its display tag, else the item's name. */
    public String q() {
        Object display = tag == null ? null : tag.map.get("display");
        Object name = display instanceof dn ? ((dn) display).map.get("Name") : null;
        return name instanceof String ? (String) name : item.name;
    }
}
