// Stands in for Minecraft 1.8.9 (IChunkProvider) in the game stand-in; never shipped.
package unnamed;

/** The chunks a world has loaded. */
public interface amv {

    boolean a(int x, int z);

    amy d(int x, int z);
}
