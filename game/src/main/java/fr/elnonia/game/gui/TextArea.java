package fr.elnonia.game.gui;

import java.util.List;

import unnamed.avn;
import unnamed.axu;
import unnamed.f;

/**
 * A word-wrapped multi-line text box drawn as a rounded panel.
 * Ctrl+A selects all text and Ctrl+V pastes the clipboard in, newlines
 * flattened to spaces.
 */
public final class TextArea {

    private final int maxLength;
    private final StringBuilder text = new StringBuilder();
    private boolean focused;
    private boolean allSelected;
    private String placeholder = "";
    public int x, y, w;
    /** the last drawn height, for click hit-testing */
    private int lastHeight = 16;

    public TextArea(int maxLength) {
        this.maxLength = maxLength;
    }

    public TextArea placeholder(String text) {
        this.placeholder = text == null ? "" : text;
        return this;
    }

    public String text() {
        return text.toString();
    }

    public void setText(String value) {
        text.setLength(0);
        if (value != null)
            text.append(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public void focus(boolean on) {
        focused = on;
    }

    public boolean focused() {
        return focused;
    }

    public int height(avn font) {
        // Wraps at w - 8 for 4 px padding on each side, and empty text still counts as one line.
        // Three lines give 36 px. A focused box whose caret wraps past the last line, as draw puts
        // it, gets a row for it.
        List<String> wrapped = font.c(text.length() == 0 ? " " : text.toString(), w - 8);
        int lines = Math.max(1, wrapped.size());
        if (focused && text.length() > 0 && font.a(wrapped.get(wrapped.size() - 1)) + 10 > w) lines++;
        return lines * 10 + 6;
    }

    public void draw(avn font) {
        int h = height(font);
        lastHeight = h;
        Draw.roundedRect(x, y, x + w, y + h, 3, focused ? -14013903 : Draw.SURFACE_RAISED);
        if (focused)
            Draw.roundedRect(x, y + h - 1, x + w, y + h, 0, Draw.ACCENT);
        if (text.length() == 0) {
            if (!focused) {
                List<String> hint = font.c(placeholder, w - 8);
                if (!hint.isEmpty())
                    font.a(font.a(hint.get(0), w - 8), x + 4, y + 4, Draw.TEXT_MUTED, false);
            }
            // The caret blinks, switching every 500 ms.
            if (focused && System.currentTimeMillis() / 500L % 2L == 0L)
                font.a("_", x + 4, y + 4, Draw.TEXT, false);
            return;
        }
        List<String> lines = font.c(text.toString(), w - 8);
        int ly = y + 4;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (allSelected) {
                Draw.roundedRect(x + 3, ly - 1, x + 5 + font.a(line), ly + 9, 0, -2143326248);
            }
            font.a(line, x + 4, ly, Draw.TEXT, false);
            boolean last = i == lines.size() - 1;
            if (last && focused && !allSelected && System.currentTimeMillis() / 500L % 2L == 0L) {
                int cx = x + 4 + font.a(line);
                // If the caret would cross the right edge, it moves to the start of the next line.
                if (cx + 6 > x + w) {
                    cx = x + 4;
                    ly += 10;
                }
                font.a("_", cx, ly, Draw.TEXT, false);
            }
            ly += 10;
        }
    }

    public boolean click(int mouseX, int mouseY) {
        // Any click clears select-all, inside or outside the box.
        focused = Draw.inside(mouseX, mouseY, x, y, w, lastHeight);
        allSelected = false;
        return focused;
    }

    /** Handles one typed key; returns true when consumed. */
    public boolean typed(char c, int keyCode) {
        if (!focused)
            return false;
        // Ctrl combinations are checked first so their characters are never inserted.
        if (axu.q() && keyCode == org.lwjgl.input.Keyboard.KEY_A) {
            allSelected = true;
            return true;
        }
        if (axu.q() && keyCode == org.lwjgl.input.Keyboard.KEY_V) {
            if (allSelected)
                text.setLength(0);
            allSelected = false;
            // A paste replaces a select-all and is cut to the remaining room.
            insert(f.a(axu.o().replace('\n', ' ')));
            return true;
        }
        if (keyCode == org.lwjgl.input.Keyboard.KEY_BACK) {
            if (allSelected)
                text.setLength(0);
            else if (axu.q()) {
                // word run: the trailing spaces, then the word before them
                int i = text.length();
                // "ab cd  " becomes "ab ".
                while (i > 0 && text.charAt(i - 1) == ' ')
                    i--;
                while (i > 0 && text.charAt(i - 1) != ' ')
                    i--;
                text.setLength(i);
            } else if (text.length() > 0)
                text.setLength(text.length() - 1);
            allSelected = false;
            return true;
        }
        if (keyCode == org.lwjgl.input.Keyboard.KEY_ESCAPE)
            return false; // not consumed
        // enter and tab end the editing instead of breaking the text
        if (keyCode == org.lwjgl.input.Keyboard.KEY_RETURN || keyCode == org.lwjgl.input.Keyboard.KEY_TAB) {
            focused = false;
            return true;
        }
        if (f.a(c)) {
            if (allSelected)
                text.setLength(0);
            allSelected = false;
            insert(String.valueOf(c));
            return true;
        }
        return false;
    }

    private void insert(String s) {
        // With maxLength 10 and 8 chars already present, pasting "hello" appends only "he"; a full
        // box drops the input.
        int room = maxLength - text.length();
        if (room <= 0 || s.isEmpty())
            return;
        text.append(s.length() > room ? s.substring(0, room) : s);
    }
}
