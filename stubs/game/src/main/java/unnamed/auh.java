// Stands in for Minecraft 1.8.9 (MovingObjectPosition) in the game stand-in; never shipped.
package unnamed;

/** What the crosshair points at: a block side or an entity. */
public class auh {

    /**
     * Minecraft's kind also has a value for a miss.
     */
    public enum a { b, c }

    public a a;
    public cq b;
    public pk d;
    private cj e;

    public cj a() { return e; }
}
