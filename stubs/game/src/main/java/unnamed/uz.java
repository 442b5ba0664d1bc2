// Stands in for Minecraft 1.8.9 (EntityItem) in the game stand-in; never shipped.
package unnamed;

/** An item lying on the ground. */
public class uz extends pk {

    private final zx stack;

    public uz(adm world, zx stack) {
        super(world);
        this.stack = stack;
    }

    public zx l() { return stack; }
}
