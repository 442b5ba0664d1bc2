// Stands in for Minecraft 1.8.9 (DataWatcher) in the game stand-in; never shipped.
package unnamed;

/** An entity's synced values by id. */
public class pz {

    public final int[] ints = new int[32];

    /**
     * Any id from 0 to 31 reads 0 until set; the game throws for an id never added.
     */
    public int c(int id) { return ints[id]; }
}
