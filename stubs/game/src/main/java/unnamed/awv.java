// Stands in for Minecraft 1.8.9 (GuiChat) in the game stand-in; never shipped.
package unnamed;

import org.lwjgl.input.Keyboard;

import java.io.IOException;

/** The chat input: Enter sends the line (or command) as the player. */
public class awv extends axu {

    private final String start;
    protected avw a;

    public awv() { this(""); }

    public awv(String text) { start = text; }

    @Override
    public void b() {
        a = new avw(0, j.k, 4, m - 12, l - 4, 12);
        a.f(100);
        a.b(true);
        a.a(start);
    }

    @Override
    protected void a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
            String s = a.b().trim();
            if (!s.isEmpty()) j.h.e(s);
            j.a((axu) null);
        } else if (!a.a(typedChar, keyCode)) {
            super.a(typedChar, keyCode);
        }
    }

    @Override
    public void a(int mouseX, int mouseY, float partialTicks) { a.g(); }
}
