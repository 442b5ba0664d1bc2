// Stands in for Minecraft 1.8.9 (AbstractClientPlayer) in the game stand-in; never shipped.
package unnamed;

import com.mojang.authlib.GameProfile;

/** A player the client draws. */
public class bet extends wn {

    public bet(adm world, GameProfile profile) { super(world, profile); }

    public boolean g() { return info() != null && info().e(); }

    public jy i() { return info() == null ? bmz.a(aK()) : info().g(); }
}
