// Stands in for Minecraft 1.8.9 (ChatStyle) in the game stand-in; never shipped.
package unnamed;

/** The style of a chat part: what a click and a hover on it do. */
public class ez {

    public et clickEvent;
    public ew hoverEvent;

    public ez a(et event) {
        clickEvent = event;
        return this;
    }

    public ez a(ew event) {
        hoverEvent = event;
        return this;
    }
}
