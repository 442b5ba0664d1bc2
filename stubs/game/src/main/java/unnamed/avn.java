// Stands in for Minecraft 1.8.9 (FontRenderer) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Text. Every character is 6 pixels wide and a section-sign code takes no room; every string
 * drawn is recorded.
 */
public class avn {

    public int a = 9;
    /** The strings drawn, oldest first; the host empties it when it reads it. */
    public final List<String> drawn = new ArrayList<>();
    /** Where each of them was drawn: x and y, in GUI pixels. */
    public final List<int[]> at = new ArrayList<>();

    /**
     * Every argument is ignored and nothing is loaded here; Minecraft's reads the font texture and
     * its glyph widths.
     */
    public avn(avh settings, jy font, bmj textures, boolean unicode) {}

    public int a(char c) { return c == '\u00a7' ? -1 : 6; }

    public int a(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = a(text.charAt(i));
            // Bold text is no wider here; Minecraft adds a pixel for each bold character.
            if (c < 0) i++;
            else w += c;
        }
        return w;
    }

    /** The colour of a colour code's letter. */
    public int b(char code) {
        int i = "0123456789abcdef".indexOf(code);
        int bright = (i >> 3 & 1) * 85;
        int r = (i >> 2 & 1) * 170 + bright + (i == 6 ? 85 : 0);
        return r << 16 | ((i >> 1 & 1) * 170 + bright) << 8 | (i & 1) * 170 + bright;
    }

    /** Draws; returns where the text ends. */
    public int a(String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        drawn.add(text);
        at.add(new int[]{(int) x, (int) y});
        return (int) x + a(text) + (shadow ? 1 : 0);
    }

    public int a(String text, float x, float y, int color) { return a(text, x, y, color, true); }

    public int a(String text, int x, int y, int color) { return a(text, x, y, color, false); }

    /** The longest start of the text that fits the width. */
    public String a(String text, int width) {
        int w = 0, i = 0;
        for (; i < text.length(); i++) {
            int c = a(text.charAt(i));
            if (c < 0) i++;
            else if ((w += c) > width) break;
        }
        return text.substring(0, Math.min(i, text.length()));
    }

    /**
     * The text wrapped to the width: at a newline, else at the last space that fits. Each line
     * goes on with the colour and styles the line before ended with.
     */
    public List<String> c(String text, int width) {
        List<String> lines = new ArrayList<>();
        while (true) {
            int end = Math.max(1, fit(text, width));
            if (end >= text.length()) {
                lines.add(text);
                return lines;
            }
            String line = text.substring(0, end);
            lines.add(line);
            char c = text.charAt(end);
            text = format(line) + text.substring(end + (c == ' ' || c == '\n' ? 1 : 0));
        }
    }

    private int fit(String text, int width) {
        int w = 0, space = -1, i = 0;
        for (; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\n') return i;
            if (ch == ' ') space = i;
            int c = a(ch);
            if (c < 0) i++;
            else if ((w += c) > width) break;
        }
        return i != text.length() && space != -1 && space < i ? space : i;
    }

    /** The codes in force at the end of the text: the last colour, then the styles after it. */
    private static String format(String text) {
        String f = "";
        for (int i = text.indexOf('\u00a7'); i >= 0 && i + 1 < text.length(); i = text.indexOf('\u00a7', i + 2)) {
            char c = Character.toLowerCase(text.charAt(i + 1));
            if ("0123456789abcdef".indexOf(c) >= 0) f = "\u00a7" + c;
            else if ("klmnor".indexOf(c) >= 0) f += "\u00a7" + c;
        }
        return f;
    }
}
