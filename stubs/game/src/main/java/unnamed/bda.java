// Stands in for Minecraft 1.8.9 (PlayerControllerMP) in the game stand-in; never shipped.
package unnamed;

/** The client side of the player's actions on the server. */
public class bda {

    private final ave mc;
    private final bcy net;

    public bda(ave mc, bcy net) {
        this.mc = mc;
        this.net = net;
    }

    /** The player for a newly entered world, on this connection. */
    public bew a(adm world) { return new bew(mc, world, net); }

    /** A click in the open window, sent to the server; returns the stack clicked. */
    public zx a(int windowId, int slot, int button, int mode, wn player) {
        short action = player.bk.a(player.bi);
        // Reads the stack without clicking; Minecraft performs the click locally and sends its
        // result.
        zx stack = slot >= 0 && slot < player.bk.c.size() ? player.bk.a(slot).d() : null;
        net.a(new ik(windowId, slot, button, mode, stack, action));
        return stack;
    }
}
