// Stands in for Minecraft 1.8.9 (WorldClient) in the game stand-in; never shipped.
package unnamed;

/** The world as the client sees it. */
public class bdb extends adm {
}
