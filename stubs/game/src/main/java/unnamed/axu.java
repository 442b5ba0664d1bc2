// Stands in for Minecraft 1.8.9 (GuiScreen) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import java.io.IOException;

/** A screen: the game hands it its size, input events, ticks and frames. */
public class axu extends avp {

    private static String clipboard = "";

    public ave j;
    public int l, m;
    private int held = -1;
    private long heldAt;

    /** Opened on the game at the given GUI size. */
    public void a(ave mc, int width, int height) {
        j = mc;
        l = width;
        m = height;
        b();
    }

    public void b() {}

    public void e() {}

    public void m() {}

    public boolean d() { return true; }

    public void a(int mouseX, int mouseY, float partialTicks) {}

    public void c(int tint) {}

    /** Escape closes the screen. */
    protected void a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) j.a((axu) null);
    }

    protected void a(int mouseX, int mouseY, int button) throws IOException {}

    protected void b(int mouseX, int mouseY, int button) {}

    protected void a(int mouseX, int mouseY, int button, long heldMs) {}

    /** Hands the queued input to this screen while it stays open. */
    public void p() throws IOException {
        while (j.m == this && Mouse.next()) k();
        while (j.m == this && Keyboard.next()) l();
    }

    /** One mouse event: a press, a release, or a move with a button held. */
    public void k() throws IOException {
        int x = Mouse.getEventX() * l / j.d, y = m - Mouse.getEventY() * m / j.e - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            held = button;
            heldAt = System.currentTimeMillis();
            a(x, y, button);
        } else if (button != -1) {
            held = -1;
            b(x, y, button);
        } else if (held != -1) {
            a(x, y, held, System.currentTimeMillis() - heldAt);
        }
    }

    public void l() throws IOException {
        if (Keyboard.getEventKeyState()) a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    /** The clipboard; the stand-in keeps its own. */
    public static String o() { return clipboard; }

    public static void e(String text) { clipboard = text; }

    /**
     * On macOS Minecraft checks the Command keys instead; this stub checks these two codes
     * everywhere.
     */
    public static boolean q() { return Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157); }

    public static boolean r() { return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54); }
}
