// Stands in for Minecraft 1.8.9 (ItemArmor) in the game stand-in; never shipped.
package unnamed;

/** A piece of armour; leather takes a dye colour. */
public class yj extends zw {

    public enum a { a, b, d, e }

    private final a material;

    public yj(String name, a material) {
        super(name, 1);
        this.material = material;
    }

    public a x_() { return material; }

    /** Leather's dye colour, or its natural brown. */
    public int b(zx stack) {
        // Other materials also read their dye tag here; the game returns -1 for any material but
        // leather.
        Object c = color(stack);
        return c == null ? 10511680 : (Integer) c;
    }

    public boolean d_(zx stack) { return material == a.a && color(stack) != null; }

    private static Object color(zx stack) {
        Object display = stack.n() ? stack.o().map.get("display") : null;
        return display instanceof dn ? ((dn) display).map.get("color") : null;
    }
}
