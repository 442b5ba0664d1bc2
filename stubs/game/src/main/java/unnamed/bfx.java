// Stands in for Minecraft 1.8.9 (Tessellator) in the game stand-in; never shipped.
package unnamed;

/** Draws what the vertex builder holds; here, nothing. */
public class bfx {

    private static final bfx INSTANCE = new bfx();
    private final bfd buffer = new bfd();

    public static bfx a() { return INSTANCE; }

    public bfd c() { return buffer; }

    public void b() {}
}
