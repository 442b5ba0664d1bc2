// Stands in for Minecraft 1.8.9 (EntityPlayerSP) in the game stand-in; never shipped.
package unnamed;

/** The player this client plays. */
public class bew extends bet {

    public final bcy a;
    private final ave mc;

    public bew(ave mc, adm world, bcy net) {
        super(world, mc.profile);
        this.mc = mc;
        a = net;
    }

    /** Sends a chat line or command to the server. */
    public void e(String message) { a.a(new im(message)); }

    /** Shows a line in this player's chat. */
    public void a(eu line) { mc.q.d().a(line); }
}
