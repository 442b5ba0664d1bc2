// Stands in for Minecraft 1.8.9 (EnchantmentHelper) in the game stand-in; never shipped.
package unnamed;

/** Enchantment levels on what an entity wears. The stand-in's armour has no enchantments. */
public class ack {

    /** Depth Strider level of the boots. */
    public static int b(pk entity) { return 0; }
}
