// Stands in for Minecraft 1.8.9 (EntityLivingBase) in the game stand-in; never shipped.
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A living entity. */
public class pr extends pk {

    /** Ticks left of the hurt flash; set to 10 by a hit. */
    public int au;
    /** Whether an arm swing is running, and how far. */
    public boolean ar;
    public int as;
    public float health = 20, absorption;
    /** Active effects by potion id. */
    public final Map<Integer, pf> effects = new HashMap<>();

    public pr(adm world) { super(world); }

    public float bn() { return health; }

    public float bN() { return absorption; }

    public pf b(pe potion) { return effects.get(potion.id); }

    public boolean k_() {
        afh b = o.p(new cj(this)).c();
        return b == afi.au || b == afi.bn;
    }
}
