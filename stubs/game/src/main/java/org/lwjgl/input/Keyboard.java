// Stands in for LWJGL 2 (org.lwjgl.input.Keyboard) in the game stand-in; never shipped.
package org.lwjgl.input;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

/** The keyboard, fed by the host's script: queued events, and the keys they leave held. */
public final class Keyboard {

    private Keyboard() {}

    public static final int KEY_ESCAPE = 1;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_T = 20;
    public static final int KEY_RETURN = 28;
    public static final int KEY_A = 30;
    public static final int KEY_F = 33;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_V = 47;
    public static final int KEY_SLASH = 53;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_SPACE = 57;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;

    /** Events not read yet: {key, character, 1 pressed or 0 released}. */
    public static final Deque<int[]> events = new ArrayDeque<>();
    /** Keys held down, as of the last event read. */
    public static final boolean[] down = new boolean[256];
    private static int[] event;

    /**
     * No create() is needed first; LWJGL's next throws IllegalStateException until the keyboard is
     * created.
     */
    public static boolean next() {
        event = events.poll();
        if (event != null) down[event[0]] = event[2] != 0;
        return event != null;
    }

    public static int getEventKey() { return event[0]; }

    public static char getEventCharacter() { return (char) event[1]; }

    public static boolean getEventKeyState() { return event[2] != 0; }

    public static boolean isKeyDown(int key) { return down[key]; }

    /**
     * Does nothing; in LWJGL this turns on repeated events for held keys, which never come here.
     */
    public static void enableRepeatEvents(boolean enable) {}

    /** Like LWJGL, the name comes from the KEY_ constant holding the code; null for an unnamed code. */
    public static String getKeyName(int key) {
        for (Field f : Keyboard.class.getFields()) {
            try {
                if (f.getName().startsWith("KEY_") && f.getInt(null) == key) return f.getName().substring(4);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
