// Stands in for Minecraft 1.8.9 (ItemBlock) in the game stand-in; never shipped.
package unnamed;

/** The item that places a block. */
public class yo extends zw {

    private final afh block;

    public yo(afh block) {
        super(block.name, 64);
        this.block = block;
    }

    public afh d() { return block; }
}
