// Stands in for Minecraft 1.8.9 (NBTTagCompound) in the game stand-in; never shipped.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Named values attached to an item stack. */
public class dn {

    public final Map<String, Object> map = new HashMap<>();

    public void o(String key) { map.remove(key); }

    @Override
    public boolean equals(Object o) { return o instanceof dn && ((dn) o).map.equals(map); }

    @Override
    public int hashCode() { return map.hashCode(); }
}
