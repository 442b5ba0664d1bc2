// Stands in for Minecraft 1.8.9 (MovingObjectPosition) in the game stand-in; never shipped.
package unnamed;

/** What the crosshair points at: a block side or an entity. */
public class auh {

    public enum a { b, c }

    // a.b cannot be written here: the field a hides the type in expressions.

    public final a a;
    public final cq b;
    public final pk d;
    private final cj e;

    public auh(cj pos, cq side) {
        a = Enum.valueOf(a.class, "b");
        b = side;
        d = null;
        e = pos;
    }

    public auh(pk entity) {
        a = Enum.valueOf(a.class, "c");
        b = null;
        d = entity;
        e = new cj(entity);
    }

    public cj a() { return e; }
}
