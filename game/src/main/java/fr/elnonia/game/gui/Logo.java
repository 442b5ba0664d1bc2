package fr.elnonia.game.gui;

import fr.elnonia.core.config.Accent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.avp;

/**
 * Draws "Lookout" in its pixel font, colored with the current Accent gradient.
 * Covers both the single-letter mark and the full wordmark.
 */
public final class Logo {

    /**
     * Each glyph must have exactly ROWS strings, and row 0 must be its widest row because both
     * draw() and width() take the advance from it.
     */
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();
    /** every glyph is a uniform 14 rows, so the mark renders 14 rows deep */
    public static final int ROWS = 14;
    /**
     * ROWS plus one for the drop shadow, which is drawn one cell below the bottom ink row.
     */
    public static final int HEIGHT = 15;
    public static final String WORD = "Lookout";
    public static final int MARK_WIDTH;
    /**
     * Includes one trailing blank column per glyph: L 13, o 7 ×3, k 9, u 8, t 7 gives 58 cells.
     */
    public static final int WORD_WIDTH;

    private Logo() {}

    public static void drawMark(int x, int y, int size) {
        draw("L", x, y, size, 255, false);
    }

    public static void drawMark(int x, int y, int size, int alpha) {
        draw("L", x, y, size, alpha, false);
    }

    /** golden L with a small crown above it */
    public static void drawDevMark(int x, int y, int size, int alpha) {
        draw("L", x, y, size, alpha, true);
    }

    public static void drawWordmark(int x, int y, int size) {
        draw("Lookout", x, y, size, 255, false);
    }

    /**
     * Draws a string of glyphs sharing one cell grid. Every colored cell samples
     * the Accent gradient at its own row, over a drop shadow one cell down-right
     * in the Accent shadow color.
     */
    private static void draw(String text, int x, int y, int size, int alpha, boolean gold) {
        // Only the low 8 bits of alpha are kept, moved to the top byte; alpha 128 gives
        // 0x80000000.
        int alphaBits = (alpha & 0xFF) << 24;
        Set<Long> ink = new HashSet<>();
        int cx = 0;
        for (int i = 0; i < text.length(); i++) {
            // Only L, o, k, u and t have glyphs; any other character gets null here and the row
            // loop throws.
            String[] glyph = GLYPHS.get(text.charAt(i));
            for (int row = 0; row < ROWS; row++)
                for (int col = 0; col < glyph[row].length(); col++)
                    if (glyph[row].charAt(col) == 'X') {
                        ink.add(key(cx + col, row));
                    }
            // A glyph advances by its width plus one blank column, the same rule width() uses.
            cx += glyph[0].length() + 1;
        }
        if (gold) {
            drawOwner(ink, x, y, size, alphaBits);
            return;
        }
        Accent accent = Accent.current();
        for (long cell : ink) {
            int col = (int) (cell >> 16);
            int row = (int) (cell & 0xFFFF);
            // No shadow is drawn under a cell that is itself inked, and all shadows go down before
            // any face so faces always end up on top.
            if (!ink.contains(key(col + 1, row + 1)))
                rect(x, y, size, col + 1, row + 1, (alphaBits | (accent.shadow() & 0x00FFFFFF)));
        }
        for (long cell : ink) {
            int col = (int) (cell >> 16);
            int row = (int) (cell & 0xFFFF);
            rect(x, y, size, col, row, (alphaBits | (accent.face(row, ROWS) & 0x00FFFFFF)));
        }
    }

    /**
     * The owner's L in a gold gradient with a small crown above it, the whole
     * shape ringed by a dark outline.
     */
    private static void drawOwner(Set<Long> letter, int x, int y, int size, int alphaBits) {
        Map<Long, Integer> face = new HashMap<>();
        // With the crown at rows -5..-2 and the ring one further up, the lowest packed row is 10.
        int shift = 16; // keeps the crown's rows above the L non-negative inside the packed key
        for (long cell : letter) {
            int col = (int) (cell >> 16);
            int row = (int) (cell & 0xFFFF);
            face.put(key(col, row + shift), goldFace(row));
        }
        for (int r = 0; r < CROWN.length; r++)
            for (int c = 0; c < CROWN[r].length(); c++) {
                char ch = CROWN[r].charAt(c);
                if (ch != '.') {
                    // Offset 3 places the 7-wide crown over columns 3..9 of the L.
                    face.put(key(c + 3, r + CROWN_TOP + shift),
                            ch == 'J' ? 0xFF4040 : r == 0 ? 0xFFF3A0 : 0xFFC93C);
                }
            }
        Set<Long> ring = new HashSet<>();
        for (long cell : face.keySet()) {
            int col = (int) (cell >> 16);
            int row = (int) (cell & 0xFFFF);
            // This takes all 8 neighbours; the cell itself is skipped because it is always in
            // face.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    long k = key(col + dx, row + dy);
                    if (!face.containsKey(k)) {
                        ring.add(k); // an outline cell is never a face cell
                    }
                }
        }
        for (long cell : ring) {
            rect(x, y, size, (int) (cell >> 16), (int) (cell & 0xFFFF) - shift,
                    (alphaBits | OWNER_OUTLINE));
        }
        for (Map.Entry<Long, Integer> e : face.entrySet()) {
            rect(x, y, size, (int) (e.getKey() >> 16), (int) (e.getKey() & 0xFFFF) - shift,
                    (e.getValue() | alphaBits));
        }
    }

    /**
     * The owner's gold L, cell color over its own height: bright gold at the
     * top row down to a deep gold at the bottom.
     */
    private static int goldFace(int row) {
        // t runs from 0 at row 0 to 1 at row 13; the max() only guards against ROWS being 1.
        float t = row / (float) Math.max(1, ROWS - 1);
        // Row 0 gives 0xFFF09A and row 13 gives 0xE8A210.
        int r = Math.round(0xFF + (0xE8 - 0xFF) * t);
        int g = Math.round(0xF0 + (0xA2 - 0xF0) * t);
        int b = Math.round(0x9A + (0x10 - 0x9A) * t);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The crown above the owner's L. Rows run top down from index 0; 'J' is
     * the gem.
     */
    private static final String[] CROWN = {
            "X..X..X",
            "X.XXX.X",
            "XXXXXXX",
            "XXXJXXX",
    };
    /** the crown's top row, counted in cell rows relative to the L's first */
    private static final int CROWN_TOP = -(CROWN.length + 1);
    /** outline color around the owner's mark */
    private static final int OWNER_OUTLINE = 0x46_12_08;
    private static final int GOLD_SHADOW = 0x5C_3D_00;

    // Glyph cell grids, every glyph on the shared 14-row cell grid.
    static {
        // GLYPHS must be filled before the width() calls below.
        GLYPHS.put('L', new String[]{"....XXXXX...", "..XXX..XXX..", ".XX....XXX..", "XX....XXX...", "XX.X..XXX...",
                ".XX...XXX...", "......XXX...", "......XXX...", "......XXX...", "......XXX...", ".....XXXX...",
                "..XXXXXXXX.X", ".XX....XXXX.", "XX......XX.."});
        GLYPHS.put('o', new String[]{"......", "......", "......", "......", "......", "......", "..XXX.", ".X..XX",
                "XX..XX", "XX..XX", "XX..XX", "XX..XX", "XX..X.", ".XXX.."});
        GLYPHS.put('k', new String[]{".X......", "XX......", "XX......", "XX......", "XX......", "XX......",
                "XX.XXX..", "XX.X.XX.", "XX...XX.", "XXXXX...", "XX.XX...", "XX..XX..", "XX..XX.X", "X....XX."});
        GLYPHS.put('u', new String[]{".......", ".......", ".......", ".......", ".......", ".......", "X...X..",
                "XX..XX.", "XX..XX.", "XX..XX.", "XX..XX.", "XX..XX.", "XX.XXX.", ".XX..XX"});
        GLYPHS.put('t', new String[]{"......", "......", ".X....", "XX....", "XX....", "XX....", "XXXXX.", "XX....",
                "XX....", "XX....", "XX....", "XX....", "XX..X.", ".XXX.."});
        MARK_WIDTH = width("L");
        WORD_WIDTH = width("Lookout");
    }

    private static long key(int col, int row) {
        // row must stay within 0..65535; a negative row sign-extends and overwrites the column
        // bits. A negative col still decodes correctly because of the arithmetic >> 16.
        return ((long) col << 16) | row;
    }

    /** Fills one column x row cell of 'size' pixels by 'size' pixels as a rectangle. */
    private static void rect(int x, int y, int size, int col, int row, int color) {
        // Cell coordinates may be negative, such as the outline's column -1, and then they draw
        // left of or above x, y.
        int px = x + col * size, py = y + row * size;
        avp.a(px, py, px + size, py + size, color);
    }

    /** Returns the width of a string of glyphs in cells (glyph width plus 1 each). */
    private static int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += GLYPHS.get(text.charAt(i))[0].length() + 1;
        }
        return w;
    }
}
