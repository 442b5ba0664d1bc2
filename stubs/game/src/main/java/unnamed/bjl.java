// Stands in for Minecraft 1.8.9 (RendererLivingEntity) in the game stand-in; never shipped.
package unnamed;

/** Draws living entities; here, their names. */
public class bjl extends biv {

    public bjl(biu manager) { super(manager); }

    /**
     * The name over a player (or a stand or mob that always shows it): drawn faint when the
     * player sneaks, else as a label.
     */
    protected void b(pr entity, double x, double y, double z) {
        ave mc = ave.A();
        pk view = mc.ac();
        // Team name-tag visibility is never checked here, though the game checks it for other
        // players.
        boolean shown = entity instanceof wn
                ? ave.v() && entity != view && !entity.f(mc.h) && entity.l == null
                : entity.aN();
        float range = entity.av() ? 32 : 64;
        if (!shown || entity.h(view) >= range * range) return;
        String text = entity.f_().d();
        if (entity.av()) {
            avn font = b.c();
            font.a(text, -font.a(text) / 2, 0, 553648127);
        } else {
            a(entity, text, x, y, z, 64);
        }
    }
}
