// Stands in for Minecraft 1.8.9 (DefaultVertexFormats) in the game stand-in; never shipped.
package unnamed;

/** The usual vertex layouts. */
public class bms {

    /** Position and colour. */
    public static final bmu f = new bmu();
    /** Position, texture and colour. */
    public static final bmu i = new bmu();
}
