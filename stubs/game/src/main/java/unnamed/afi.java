// Stands in for Minecraft 1.8.9 (Blocks) in the game stand-in; never shipped.
package unnamed;

/** The blocks the mod looks for. */
public class afi {

    /**
     * Two shared materials take the place of the game's many, so blocks here differ only by name
     * and full-cube shape.
     */
    private static final arm SOLID = new arm(true);
    private static final arm OPEN = new arm(false);

    public static final afh a = new afh("Air", arm.a, false);
    public static final afh f = new afh("Planks", SOLID, true);
    public static final afh r = new afh("Log", SOLID, true);
    public static final afh s = new afh("Log", SOLID, true);
    public static final afh v = new afh("Sponge", SOLID, true);
    public static final afh w = new afh("Glass", SOLID, true);
    public static final afh C = new afh("Bed", SOLID, false);
    public static final afh G = new afh("Cobweb", OPEN, false);
    public static final afh L = new afh("Wool", SOLID, true);
    public static final afh X = new afh("Bookshelf", SOLID, true);
    public static final afh Z = new afh("Obsidian", SOLID, true);
    public static final afh ae = new afh("Chest", SOLID, false);
    public static final afh al = new afh("Furnace", SOLID, true);
    public static final afh au = new afh("Ladder", SOLID, false);
    public static final afh aF = new afh("Redstone Torch", OPEN, false);
    public static final afh aG = new afh("Stone Button", OPEN, false);
    public static final afh aI = new afh("Ice", SOLID, true);
    public static final afh aN = new afh("Jukebox", SOLID, true);
    public static final afh bn = new afh("Vines", OPEN, false);
    public static final afh bH = new afh("End Stone", SOLID, true);
    public static final afh bI = new afh("Dragon Egg", SOLID, false);
    public static final afh bM = new afh("Wood Slab", SOLID, false);
    public static final afh bQ = new afh("Ender Chest", SOLID, false);
    public static final afh bR = new afh("Tripwire Hook", OPEN, false);
    public static final afh bX = new afh("Command Block", SOLID, true);
    public static final afh bY = new afh("Beacon", SOLID, false);
    public static final afh cg = new afh("Trapped Chest", SOLID, false);
    public static final afh cu = new afh("Stained Clay", SOLID, true);
    public static final afh cv = new afh("Barrier", SOLID, true);
    public static final afh cx = new afh("Hay Bale", SOLID, true);
    public static final afh cz = new afh("Hardened Clay", SOLID, true);
    public static final afh cB = new afh("Packed Ice", SOLID, true);
    public static final afh cE = new afh("Slime Block", SOLID, true);
    public static final afh cG = new afh("Stained Glass", SOLID, true);
}
