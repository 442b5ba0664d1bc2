// Stands in for Minecraft 1.8.9 (EntityArmorStand) in the game stand-in; never shipped.
package unnamed;

/** An armour stand; servers use invisible ones to hold floating text. */
public class um extends pr {

    public um(adm world) { super(world); }
}
