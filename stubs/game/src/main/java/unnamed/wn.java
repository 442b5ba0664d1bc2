// Stands in for Minecraft 1.8.9 (EntityPlayer) in the game stand-in; never shipped.
package unnamed;

import com.mojang.authlib.GameProfile;

/** A player. */
public class wn extends pr {

    private final GameProfile profile;
    public final wm bi = new wm();
    /** The open window's container; an empty one stands for the player's own inventory. */
    public xi bk = new xi();
    public zx itemInUse;

    public wn(adm world, GameProfile profile) {
        super(world);
        this.profile = profile;
        uuid = profile.getId();
    }

    public GameProfile cd() { return profile; }

    @Override
    public String e_() { return profile.getName(); }

    /** The name with its team's prefix and suffix. */
    @Override
    public eu f_() { return new fa(aul.a(bO(), e_())); }

    public auq bO() { return cp().h(e_()); }

    public auo cp() { return o.Z(); }

    /**
     * Sleeping is not checked; the game drops the eye height to 0.2 while asleep.
     */
    public float aS() { return av() ? 1.54f : 1.62f; }

    public zx bA() { return bi.h(); }

    public zx q(int slot) { return bi.b[slot]; }

    public zx bQ() { return itemInUse; }

    public boolean bS() { return itemInUse != null; }

    /** The player's tab-list entry, or null. */
    bdc info() { return ave.A().u() == null ? null : ave.A().u().a(aK()); }

    /** Whether the tab list shows the player as a spectator. */
    public boolean v() { return info() != null && info().b() == adp.a.e; }
}
