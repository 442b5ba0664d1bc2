// Stands in for Minecraft 1.8.9 (Potion) in the game stand-in; never shipped.
package unnamed;

/** A potion effect kind. */
public class pe {

    public static final pe c = new pe(1);
    public static final pe j = new pe(8);

    public final int id;

    public pe(int id) { this.id = id; }
}
