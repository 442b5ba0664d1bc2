// Stands in for Minecraft 1.8.9 (GameSettings) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Keyboard;

/** The player's settings and controls. */
public class avh {

    /** Render distance, in chunks. */
    public int c = 12;
    /** 0 first person, else a third-person view. */
    public int aB;
    /** GUI scale, 0 for automatic. */
    public int aL;
    /** The game's language, such as en_US. */
    public String aN = "en_US";
    /** F1: the overlay hidden. */
    public boolean hideGUI;
    /** Use item, attack, chat, tab list and command. */
    public final avb ag = new avb(-99), ai = new avb(-100), ak = new avb(Keyboard.KEY_T),
            al = new avb(Keyboard.KEY_TAB), am = new avb(Keyboard.KEY_SLASH);
}
