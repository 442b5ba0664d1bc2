// Stands in for LWJGL 2 (org.lwjgl.input.Mouse) in the game stand-in; never shipped.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

/** The mouse, fed by the host's script: queued events in window pixels, y counted from the bottom. */
public final class Mouse {

    private Mouse() {}

    /** Events not read yet: {button or -1, 1 pressed or 0 released, x, y, wheel}. */
    public static final Deque<int[]> events = new ArrayDeque<>();
    /** Buttons held down, and the pointer, as of the last event read. */
    public static final boolean[] down = new boolean[3];
    private static int[] event;
    private static int x, y;

    /**
     * Needs no create(); LWJGL's next throws IllegalStateException until the mouse is created.
     */
    public static boolean next() {
        event = events.poll();
        if (event == null) return false;
        if (event[0] >= 0) down[event[0]] = event[1] != 0;
        x = event[2];
        y = event[3];
        return true;
    }

    public static int getX() { return x; }

    public static int getY() { return y; }

    public static int getEventButton() { return event[0]; }

    public static boolean getEventButtonState() { return event[1] != 0; }

    public static int getEventX() { return event[2]; }

    public static int getEventY() { return event[3]; }

    public static int getEventDWheel() { return event[4]; }

    public static boolean isButtonDown(int button) { return down[button]; }
}
