// Stands in for Minecraft 1.8.9 (NetHandlerPlayClient) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The connection to the server: its tab list, and what the client sends (recorded). */
public class bcy {

    private final ave mc;
    /** Tab-list players, in the order they were added. */
    public final Map<UUID, bdc> players = new LinkedHashMap<>();
    public final List<ff> sent = new ArrayList<>();

    public bcy(ave mc) { this.mc = mc; }

    public Collection<bdc> d() { return players.values(); }

    public bdc a(UUID id) { return players.get(id); }

    public void a(ff packet) { sent.add(packet); }

    /** A chat line from the server goes to the chat, as the chat packet's handler does. */
    public void chat(eu line) { mc.q.d().a(line); }
}
