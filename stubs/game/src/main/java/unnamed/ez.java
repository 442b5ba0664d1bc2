// Stands in for Minecraft 1.8.9 (ChatStyle) in the game stand-in; never shipped.
package unnamed;

/** The style of a chat part: what a click on it does. Hover text shows nowhere here, so it is not kept. */
public class ez {

    public et clickEvent;

    public ez a(et event) {
        clickEvent = event;
        return this;
    }

    public ez a(ew event) { return this; }
}
