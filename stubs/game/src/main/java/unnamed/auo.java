// Stands in for Minecraft 1.8.9 (Scoreboard) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The server's scoreboard: objectives by display slot (0 list, 1 sidebar), scores and teams. */
public class auo {

    public final auk[] slots = new auk[19];
    /** Scores by player name, then objective. */
    public final Map<String, Map<auk, aum>> scores = new LinkedHashMap<>();
    /** Teams by member name. */
    public final Map<String, aul> teams = new HashMap<>();

    public auk a(int slot) { return slots[slot]; }

    public Map<auk, aum> c(String name) { return scores.computeIfAbsent(name, k -> new LinkedHashMap<>()); }

    public aul h(String name) { return teams.get(name); }

    /** An objective's scores, lowest first. */
    public Collection<aum> i(auk objective) {
        List<aum> out = new ArrayList<>();
        for (Map<auk, aum> s : scores.values()) if (s.containsKey(objective)) out.add(s.get(objective));
        // Equal scores keep their insertion order here; Minecraft breaks ties by player name, in
        // reverse order.
        out.sort(Comparator.comparingInt(aum::c));
        return out;
    }
}
