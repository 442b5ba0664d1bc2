// Stands in for Minecraft 1.8.9 (IBlockState) in the game stand-in; never shipped.
package unnamed;

/** A block in the world with its properties. */
public interface alz {

    afh c();
}
