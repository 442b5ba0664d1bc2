// Stands in for Minecraft 1.8.9 (EntityOtherPlayerMP) in the game stand-in; never shipped.
package unnamed;

import com.mojang.authlib.GameProfile;

/** Another player on the server. */
public class bex extends bet {

    public bex(adm world, GameProfile profile) { super(world, profile); }
}
