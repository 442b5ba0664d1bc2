// Stands in for Minecraft 1.8.9 (ContainerChest) in the game stand-in; never shipped.
package unnamed;

/** A chest window: the chest's slots, then the player's 36. */
public class xo extends xi {

    private final og chest;

    public xo(wm player, og chest, int windowId) {
        this.chest = chest;
        d = windowId;
        for (int i = 0; i < chest.o_(); i++) c.add(new yg(chest, i));
        for (int i = 9; i < 36; i++) c.add(new yg(player, i));
        for (int i = 0; i < 9; i++) c.add(new yg(player, i));
    }

    public og e() { return chest; }
}
