// Stands in for Minecraft 1.8.9 (Render) in the game stand-in; never shipped.
package unnamed;

/** Draws one kind of entity; here, only its name label. */
public class biv {

    protected final biu b;

    protected biv(biu manager) { b = manager; }

    /** A label over the entity, if within range of the view. */
    protected void a(pk entity, String text, double x, double y, double z, int maxDistance) {
        if (entity.h(ave.A().ac()) > maxDistance * maxDistance) return;
        avn font = b.c();
        // Ignores x, y and z; the game also draws a backing quad at that spot.
        font.a(text, -font.a(text) / 2, 0, -1);
    }
}
