// Stands in for Minecraft 1.8.9 (C0EPacketClickWindow) in the game stand-in; never shipped.
package unnamed;

/** A click in a window, sent to the server. */
public class ik implements ff {

    private final int windowId, slot, button, mode;
    private final zx item;
    private final short action;

    public ik(int windowId, int slot, int button, int mode, zx item, short action) {
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.mode = mode;
        this.item = item;
        this.action = action;
    }

    @Override
    public String toString() {
        return "click window=" + windowId + " slot=" + slot + " button=" + button + " mode=" + mode
                + " item=" + (item == null ? "-" : item.q()) + " action=" + action;
    }
}
