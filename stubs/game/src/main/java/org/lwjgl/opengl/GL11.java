// Stands in for LWJGL 2 (org.lwjgl.opengl.GL11) in the game stand-in; never shipped.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** OpenGL 1.1 without a window: every call does nothing, queries read back zeros. */
public final class GL11 {

    private GL11() {}

    public static final int GL_QUADS = 7;
    public static final int GL_DEPTH_TEST = 2929;
    public static final int GL_LIGHTING = 2896;
    public static final int GL_BLEND = 3042;
    public static final int GL_SCISSOR_BOX = 3088;
    public static final int GL_SCISSOR_TEST = 3089;
    public static final int GL_MODELVIEW_MATRIX = 2982;
    public static final int GL_UNSIGNED_BYTE = 5121;
    public static final int GL_RGBA = 6408;

    public static void glEnable(int cap) {}

    public static void glDisable(int cap) {}

    /**
     * Always false, even after glEnable, unlike OpenGL, which reports the capability's state.
     */
    public static boolean glIsEnabled(int cap) { return false; }

    public static void glScissor(int x, int y, int width, int height) {}

    /**
     * Leaves the buffer as it was, where OpenGL writes the queried values.
     */
    public static void glGetInteger(int name, IntBuffer out) {}

    public static void glGetFloat(int name, FloatBuffer out) {}

    public static void glReadPixels(int x, int y, int width, int height, int format, int type, ByteBuffer pixels) {}

    public static void glPushMatrix() {}

    public static void glPopMatrix() {}

    public static void glTranslatef(float x, float y, float z) {}

    public static void glScalef(float x, float y, float z) {}

    public static void glNormal3f(float x, float y, float z) {}
}
