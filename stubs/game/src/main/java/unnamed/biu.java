// Stands in for Minecraft 1.8.9 (RenderManager) in the game stand-in; never shipped.
package unnamed;

/** Draws entities relative to the view. */
public class biu {

    private final ave mc;
    private final bjl living = new bjl(this);
    /** The view position. */
    public double h, i, j;
    /** The view's yaw and pitch. */
    public float e, f;

    public biu(ave mc) { this.mc = mc; }

    /** Whether shadows are drawn (the game's default). */
    public boolean a() { return true; }

    public avn c() { return mc.k; }

    /** Draws an entity where it is at this point between two ticks. */
    public void a(pk entity, float partialTicks) {
        // Only living entities get drawn, all by one renderer; the game looks one up per entity
        // class.
        if (entity instanceof pr) {
            living.b((pr) entity, entity.P + (entity.s - entity.P) * partialTicks - h,
                    entity.Q + (entity.t - entity.Q) * partialTicks - i,
                    entity.R + (entity.u - entity.R) * partialTicks - j);
        }
    }
}
