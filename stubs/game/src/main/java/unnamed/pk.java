// Stands in for Minecraft 1.8.9 (Entity) in the game stand-in; never shipped.
package unnamed;

import java.util.UUID;

/** Something in the world. The host's script sets its fields; the mod only reads them. */
public class pk {

    private static int nextId;

    private final int id = nextId++;
    public adm o;
    /** Position, and the position at the last tick (frames draw in between). */
    public double s, t, u, P, Q, R;
    /** Yaw and pitch, in degrees. */
    public float y, z;
    public boolean C, I;
    public float J = 0.6f, K = 1.8f;
    /** The entity riding this one, and the one this rides. */
    public pk l, m;
    protected UUID uuid = UUID.randomUUID();
    public String customName = "";
    public boolean alwaysShowName, sneaking, sprinting, invisible;
    private final pz dataWatcher = new pz();

    public pk(adm world) { o = world; }

    public int F() { return id; }

    public UUID aK() { return uuid; }

    /**
     * Without a custom name this gives the class's simple name; the game gives the translated
     * entity name.
     */
    public String e_() { return l_() ? customName : getClass().getSimpleName(); }

    public eu f_() { return new fa(e_()); }

    public String aM() { return customName; }

    public boolean l_() { return !customName.isEmpty(); }

    public boolean aN() { return alwaysShowName; }

    public boolean av() { return sneaking; }

    public boolean aw() { return sprinting; }

    public boolean ax() { return invisible; }

    public boolean au() { return m != null; }

    public boolean f(wn player) { return ax(); }

    public boolean V() { return o.p(new cj(this)).c().t() == arm.h; }

    public pz H() { return dataWatcher; }

    public aug aR() { return new aug(s - J / 2, t, u - J / 2, s + J / 2, t + K, u + J / 2); }

    /** The direction it looks in. */
    public aui d(float partialTicks) {
        // partialTicks is ignored; the game blends the previous and current rotation unless it is
        // 1.
        double yaw = -y * 0.017453292f - Math.PI, pitch = -z * 0.017453292f;
        return new aui(Math.sin(yaw) * -Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * -Math.cos(pitch));
    }

    public float g(pk other) { return (float) Math.sqrt(h(other)); }

    public double h(pk other) {
        double dx = s - other.s, dy = t - other.t, dz = u - other.u;
        return dx * dx + dy * dy + dz * dz;
    }
}
