// Stands in for Minecraft 1.8.9 (Block) in the game stand-in; never shipped.
package unnamed;

/** A kind of block. The stand-in's blocks have no properties, so each is its own only state. */
public class afh implements alz {

    public final String name;
    private final arm material;
    private final boolean fullCube;
    /** The item that places it. */
    public final yo item = new yo(this);

    public afh(String name, arm material, boolean fullCube) {
        this.name = name;
        this.material = material;
        this.fullCube = fullCube;
    }

    public boolean d() { return fullCube; }

    public arm t() { return material; }

    @Override
    public afh c() { return this; }
}
