// Stands in for Minecraft 1.8.9 (EntityTNTPrimed) in the game stand-in; never shipped.
package unnamed;

/** Lit TNT. */
public class vj extends pk {

    public vj(adm world) { super(world); }
}
