// Stands in for Minecraft 1.8.9 (KeyBinding) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** A control and its key; a negative code is a mouse button plus -100. */
public class avb {

    public int key;

    public avb(int key) { this.key = key; }

    /** Whether it is held. */
    public boolean d() { return key < 0 ? Mouse.isButtonDown(key + 100) : Keyboard.isKeyDown(key); }
}
