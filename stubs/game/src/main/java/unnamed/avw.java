// Stands in for Minecraft 1.8.9 (GuiTextField) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Keyboard;

/** A one-line text field; typing goes to the end of the text. */
public class avw {

    private final avn font;
    public int a, f;
    private final int width, height;
    private String text = "";
    private int max = 32;
    private boolean focused;

    public avw(int id, avn font, int x, int y, int width, int height) {
        this.font = font;
        a = x;
        f = y;
        this.width = width;
        this.height = height;
    }

    /** Blinks the cursor; nothing to blink here. */
    public void a() {}

    /** A key typed while focused: backspace, paste or an allowed character; true if used. */
    public boolean a(char c, int key) {
        if (!focused) return false;
        // Only backspace, paste and typing act here; Minecraft's field also handles the arrows,
        // Home, End, Delete, select-all, copy and cut.
        if (key == Keyboard.KEY_BACK) text = text.isEmpty() ? text : text.substring(0, text.length() - 1);
        else if (key == Keyboard.KEY_V && axu.q()) write(axu.o());
        else if (unnamed.f.a(c)) write(String.valueOf(c));
        else return false;
        return true;
    }

    private void write(String s) {
        text = (text + unnamed.f.a(s)).substring(0, Math.min(max, text.length() + s.length()));
    }

    public void a(int x, int y, int button) { focused = x >= a && x < a + width && y >= f && y < f + height; }

    public String b() { return text; }

    public void a(String s) { text = s.length() > max ? s.substring(0, max) : s; }

    public void f(int length) { max = length; }

    public void b(boolean on) { focused = on; }

    public boolean m() { return focused; }

    public void g() { font.a(text, (float) a + 4, (float) f + (height - 8) / 2f, 14737632); }
}
