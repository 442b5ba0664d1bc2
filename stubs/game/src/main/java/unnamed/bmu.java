// Stands in for Minecraft 1.8.9 (VertexFormat) in the game stand-in; never shipped.
package unnamed;

/** The layout of a vertex. */
public class bmu {
}
