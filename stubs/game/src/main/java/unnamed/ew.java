// Stands in for Minecraft 1.8.9 (HoverEvent) in the game stand-in; never shipped.
package unnamed;

/** What hovering a chat part shows; nothing hovers here, so it keeps nothing. */
public class ew {

    public enum a { a }

    public ew(a action, eu value) {}
}
