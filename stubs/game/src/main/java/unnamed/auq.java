// Stands in for Minecraft 1.8.9 (Team) in the game stand-in; never shipped.
package unnamed;

/** A team on the scoreboard. */
public abstract class auq {

    /** When members' name tags show: always, never, to their team only, to other teams only. */
    public enum a { a, b, c, d }

    public abstract String b();

    public abstract a i();

    public boolean a(auq other) { return other == this; }
}
