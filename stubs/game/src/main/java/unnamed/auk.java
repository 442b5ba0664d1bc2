// Stands in for Minecraft 1.8.9 (ScoreObjective) in the game stand-in; never shipped.
package unnamed;

/** A scoreboard objective: the sidebar or the tab list value. */
public class auk {

    public String displayName;

    /**
     * The name is ignored here, unlike Minecraft's objective.
     */
    public auk(String name, String displayName) { this.displayName = displayName; }

    public String d() { return displayName; }
}
