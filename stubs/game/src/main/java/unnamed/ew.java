// Stands in for Minecraft 1.8.9 (HoverEvent) in the game stand-in; never shipped.
package unnamed;

/** What hovering a chat part shows. */
public class ew {

    public enum a { a }

    public final a action;
    public final eu value;

    public ew(a action, eu value) {
        this.action = action;
        this.value = value;
    }
}
