// Stands in for Minecraft 1.8.9 (IChatComponent) in the game stand-in; never shipped.
package unnamed;

/** A chat line: text with a style, and sibling parts after it. */
public interface eu {

    ez b();

    /** This part's own text. */
    String e();

    /** All parts' text, without codes. */
    String c();

    /** All parts' text, each part closed with a reset code, as the chat draws it. */
    String d();
}
