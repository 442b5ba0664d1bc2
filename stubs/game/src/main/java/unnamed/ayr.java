// Stands in for Minecraft 1.8.9 (GuiChest) in the game stand-in; never shipped.
package unnamed;

/** A chest window: shows its title; a slot click goes to the server through the controller. */
public class ayr extends axu {

    private final xo container;

    public ayr(xo container) { this.container = container; }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) {
        j.k.a(container.e().f_().c(), l / 2 - 80, m / 2 - 80, 4210752);
    }

    /** A click on a slot (mode 0 pick up, 1 shift-click, ...). */
    public void a(yg slot, int slotId, int button, int mode) { j.c.a(container.d, slotId, button, mode, j.h); }

    /** Closing the window gives the player back their own inventory. */
    @Override
    public void m() { j.h.bk = new xi(); }
}
