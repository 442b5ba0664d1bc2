// Stands in for Minecraft 1.8.9 (World) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A world: its chunks, entities and scoreboard. */
public class adm {

    /** Every entity, players included. */
    public final List<pk> f = new ArrayList<>();
    public final List<wn> j = new ArrayList<>();
    /** Loaded chunks by {@code x << 32 | z & 0xFFFFFFFF}. */
    public final Map<Long, amy> chunks = new HashMap<>();
    private final auo scoreboard = new auo();
    private final amv provider = new amv() {
        @Override
        public boolean a(int x, int z) { return chunks.containsKey(key(x, z)); }

        @Override
        public amy d(int x, int z) { return chunks.getOrDefault(key(x, z), amy.EMPTY); }
    };

    private static long key(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    public amv N() { return provider; }

    public auo Z() { return scoreboard; }

    /** The chunk holding a position. */
    public amy f(cj pos) { return provider.d(pos.n() >> 4, pos.p() >> 4); }

    public alz p(cj pos) { return f(pos).a(pos.n() & 15, pos.o(), pos.p() & 15); }

    public boolean d(cj pos) { return p(pos).c() == afi.a; }

    /** Adds an entity (a player also to the players). */
    public void d(pk e) {
        // Only adds to the lists; the game's world also places the entity in its chunk and
        // notifies its listeners.
        f.add(e);
        if (e instanceof wn) j.add((wn) e);
    }

    public pk a(int id) {
        for (pk e : f) if (e.F() == id) return e;
        return null;
    }

    public wn a(String name) {
        for (wn p : j) if (p.e_().equals(name)) return p;
        return null;
    }

    public wn b(UUID id) {
        for (wn p : j) if (p.aK().equals(id)) return p;
        return null;
    }
}
