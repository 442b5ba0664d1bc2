// Stands in for Minecraft 1.8.9 (NetworkPlayerInfo) in the game stand-in; never shipped.
package unnamed;

import com.mojang.authlib.GameProfile;

/** A player in the tab list. */
public class bdc {

    private final GameProfile profile;
    public adp.a gameType = adp.a.b;
    public int ping;
    /** The name the server set for the list, or null for the team-formatted name. */
    public eu displayName;

    public bdc(GameProfile profile) { this.profile = profile; }

    public GameProfile a() { return profile; }

    public adp.a b() { return gameType; }

    public int c() { return ping; }

    /** Whether its skin has loaded; no skins load here. */
    public boolean e() { return false; }

    public jy g() { return bmz.a(profile.getId()); }

    public aul i() { return ave.A().f.Z().h(profile.getName()); }

    public eu k() { return displayName; }
}
