// Stands in for Minecraft 1.8.9 (Items) in the game stand-in; never shipped.
package unnamed;

/** The items the mod shows or looks for. */
public class zy {

    public static final zw b = new zw("Iron Pickaxe", 1);
    public static final zw i = new zw("Diamond", 64);
    public static final zw j = new zw("Iron Ingot", 64);
    public static final zw k = new zw("Gold Ingot", 64);
    public static final zw l = new aay("Iron Sword");
    public static final zw q = new aay("Stone Sword");
    public static final zw u = new aay("Diamond Sword");
    public static final zw D = new zw("Golden Pickaxe", 1);
    public static final zw G = new zw("Feather", 64);
    public static final yj Q = new yj("Leather Cap", yj.a.a);
    public static final yj R = new yj("Leather Tunic", yj.a.a);
    public static final yj W = new yj("Chain Leggings", yj.a.b);
    public static final yj Y = new yj("Iron Helmet", yj.a.d);
    public static final yj Z = new yj("Iron Chestplate", yj.a.d);
    public static final yj aa = new yj("Iron Leggings", yj.a.d);
    public static final yj ab = new yj("Iron Boots", yj.a.d);
    public static final yj ae = new yj("Diamond Leggings", yj.a.e);
    public static final yj af = new yj("Diamond Boots", yj.a.e);
    public static final zw aK = new zw("Paper", 64);
    public static final zw aL = new zw("Book", 64);
    public static final zw an = new zw("Painting", 64);
    public static final zw ao = new zw("Golden Apple", 64);
    public static final zw ap = new zw("Sign", 16);
    public static final zw aQ = new zw("Compass", 64);
    public static final zw aS = new zw("Clock", 64);
    public static final zw aT = new zw("Glowstone Dust", 64);
    /**
     * One name for every damage value; the game names dyes by damage, such as Ink Sac for 0 and
     * Lapis Lazuli for 4.
     */
    public static final zw aW = new zw("Dye", 64);
    public static final zw aZ = new zw("Cake", 1);
    public static final zw ba = new zw("Bed", 1);
    public static final zw bu = new zw("Ender Pearl", 16);
    public static final zw bH = new zw("Eye of Ender", 64);
    public static final zw bK = new zw("Bottle o' Enchanting", 64);
    public static final zw bM = new zw("Book and Quill", 1);
    public static final zw bO = new zw("Emerald", 64);
    public static final zw bP = new zw("Item Frame", 64);
    public static final zw bV = new zw("Empty Map", 64);
    /**
     * One name for every damage value; the game names skulls by their damage, such as Skeleton
     * Skull.
     */
    public static final zw bX = new zw("Skull", 64);
    public static final zw bZ = new zw("Nether Star", 64);
    public static final zw ce = new zw("Redstone Comparator", 64);
    public static final zw co = new zw("Name Tag", 64);
}
