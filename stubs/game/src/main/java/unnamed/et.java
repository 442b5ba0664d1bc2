// Stands in for Minecraft 1.8.9 (ClickEvent) in the game stand-in; never shipped.
package unnamed;

/** What clicking a chat part does. */
public class et {

    public enum a { a, c }

    public final String value;

    /**
     * The action is not kept, unlike the game.
     */
    public et(a action, String value) { this.value = value; }
}
