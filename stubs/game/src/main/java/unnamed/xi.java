// Stands in for Minecraft 1.8.9 (Container) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The slots of an open window. */
public class xi {

    public final List<yg> c = new ArrayList<>();
    public int d;
    private short transaction;

    public yg a(int slot) { return c.get(slot); }

    /** A new number for the next click sent. */
    public short a(wm inventory) { return ++transaction; }
}
