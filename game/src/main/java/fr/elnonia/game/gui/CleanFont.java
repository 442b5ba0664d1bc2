/*
 * Draws text from glyph atlases that Java2D rasterises from two bundled TrueType fonts, regular
 * and bold, and hands any character an atlas lacks to the wrapped mc.k renderer. get() builds the
 * single instance lazily; if construction throws, it records the failure and returns mc.k from
 * then on. of() turns enabled on only around its own get() call. Every draw first calls faces(),
 * which re-rasterises both faces when the GUI scale changes, then walks the string and consumes
 * '§' codes for colour, bold, strike, underline and reset.
 */
package fr.elnonia.game.gui;

import fr.elnonia.core.config.LookoutConfig;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ave;
import unnamed.avn;
import unnamed.bfd;
import unnamed.bfl;
import unnamed.bfx;
import unnamed.bml;
import unnamed.bms;
import unnamed.jy;

/**
 * Renderer de texte custom (Inter, TrueType antialiasé), dessiné depuis un atlas
 * de glyphes par {@link Face face} regular/bold ; les caractères absents de
 * l'atlas passent par le renderer vanilla.
 */
public final class CleanFont extends avn {

    /**
     * Gates get(). of() sets it true only for its own call and restores the previous value in
     * finally, so a per-panel choice does not leak into later get() callers.
     */
    public static boolean enabled = false;
    /** Config consultée par {@link #of(String)}. */
    public static LookoutConfig config;

    /**
     * {@link avn} à utiliser pour {@code panel} : le renderer propre
     * si activé dans la config, sinon le vanilla.
     */
    public static avn of(String panel) {
        ave mc = ave.A();
        // With config null or the panel not opted in, mc.k is returned without touching enabled or
        // creating the instance.
        if (config != null && config.inter(panel)) {
            boolean was = enabled;
            enabled = true;
            try { return get(); }
            finally { enabled = was; }
        }
        return mc.k;
    }

    private static CleanFont instance;
    /**
     * Sticky: after one failed construction, get() never retries and always returns mc.k.
     */
    private static boolean failed;

    /** Renderer propre si {@link #enabled} (et chargé sans erreur), sinon le vanilla. */
    public static avn get() {
        ave mc = ave.A();
        if (!enabled || failed) return mc.k;
        if (instance == null) {
            try {
                // Catching Throwable means a missing font, a bad font file or a first
                // rasterisation error all end in the fallback rather than an exception.
                instance = new CleanFont(mc);
            } catch (Throwable t) {
                failed = true;
                return mc.k;
            }
        }
        return instance;
    }

    /**
     * Faces are rasterised at SIZE*scale*1.25 raster px and Face.scale maps them back to GUI px;
     * at scale 2 that is round(22.25)=22 px, and 8.9/22 ≈ 0.405.
     */
    private static final float SIZE      = 8.9f; // taille du glyphe en px GUI
    private static final float TRACK     = 0.12f; // espacement ajouté entre caractères, en px
    /**
     * draw() places each glyph so that its ascent line sits this many px below the y it is given.
     */
    private static final float BASELINE  = 7f;  // ligne de base dans la ligne de texte

    private final avn vanilla;
    private final Font regularFont;
    private final Font boldFont;
    private Face regular;
    private Face bold;

    private CleanFont(ave mc) throws Exception {
        super(mc.t, new jy("textures/font/ascii.png"),
                mc.P(), false);
        this.vanilla = mc.k;
        this.regularFont = load("Inter-Regular.ttf");
        this.boldFont    = load("Inter-SemiBold.ttf");
        // Also the per-line y step used by the wrapping a(text, x, y, wrapWidth, color).
        this.a = 9; // hauteur de ligne vanilla
        // Both fonts must be loaded first. On this first build regular is still null, so a
        // rasterisation error propagates out of the constructor and get() marks the failure.
        faces();
    }

    private static Font load(String file) throws Exception {
        try (InputStream in = CleanFont.class.getResourceAsStream("/fr/elnonia/game/font/" + file)) {
            // getResourceAsStream returns null for a missing resource; throwing turns that into a
            // construction failure.
            if (in == null) throw new IllegalStateException("missing " + file);
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    // Échelle GUI effective, calculée comme vanilla (0 = Auto)
    private static int guiScale() {
        ave mc = ave.A();
        // An option of 0 becomes 1000, so only the size test stops the loop. With mc.d=1920 and
        // mc.e=1080 the scale rises to 4, since 1080/5=216 fails the 240 limit.
        int opt = mc.t.aL == 0 ? 1000 : mc.t.aL;
        int scale = 1;
        while (scale < opt && mc.d / (scale + 1) >= 320 && mc.e / (scale + 1) >= 240) scale++;
        return scale;
    }

    /** (Re)rasterise les deux faces si l'échelle GUI a changé. */
    private void faces() {
        // Floored at 2 so glyphs are never rasterised coarser than scale 2. The madeFor check
        // makes repeated draws at an unchanged scale cost nothing.
        int sf = Math.max(2, guiScale());
        if (sf == madeFor) return;
        try {
            // Both new faces are built before the old ones are freed, so a failure keeps the
            // previous faces. The catch rethrows only when no face exists yet.
            Face r = new Face(regularFont, Math.round(SIZE * sf * 1.25f));
            Face b = new Face(boldFont,    Math.round(SIZE * sf * 1.25f));
            if (regular != null) regular.free();
            if (bold != null) bold.free();
            regular = r;
            bold = b;
            madeFor = sf;
        } catch (RuntimeException e) {
            if (regular == null) throw e;
        }
    }

    private int madeFor = -1;

    /** Atlas des glyphes (32-255) d'une police rasterisée à la taille donnée. */
    private static final class Face {
        /**
         * Multiplies raster px into GUI px, for example for glyph advances and quad sizes.
         */
        final float scale;                    // px finaux (/ taille raster)
        final float[] advances = new float[256]; // en px raster
        BufferedImage image;
        int tex = -1;

        Face(Font base, int size) {
            this.scale = SIZE / size;
            Font font = base.deriveFont((float) size);

            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D probeG = probe.createGraphics();
            hints(probeG);
            probeG.setFont(font);
            FontMetrics fm = probeG.getFontMetrics();
            ascent = fm.getAscent();
            // Cell height is ascent plus descent plus 4 px of padding; glyphs are drawn 2 px
            // inside each cell.
            int cellH = fm.getAscent() + fm.getDescent() + 4;

            // en flux de cellules, pas en strip
            texW = 1024;
            int x = 0;
            int y = 0;
            for (int c = 32; c < 256; c++) {
                // Codes 127–159 are skipped and stay absent, so ours() sends them to mc.k.
                if (c >= 127 && c < 160) continue; // caractères de contrôle
                if (!font.canDisplay((char) c)) continue; // pas dispo dans la police
                // The cell width is the rounded-up glyph width plus 6 px padding, while advances
                // keeps the unrounded width for spacing.
                int w = (int) Math.ceil(font.getStringBounds(String.valueOf((char) c),
                        probeG.getFontRenderContext()).getWidth()) + 6;
                if (x + w > texW) {
                    x = 0;
                    y += cellH;
                }
                present[c] = true;
                glyphX[c] = x; glyphY[c] = y;
                glyphW[c] = w; glyphH[c] = cellH;
                advances[c] = (float) font.getStringBounds(String.valueOf((char) c),
                        probeG.getFontRenderContext()).getWidth();
                x += w;
            }
            probeG.dispose();

            // Rounds up to a power of two that covers the last row; a used height of 70 gives 128.
            int h = 1;
            while (h < y + cellH) h <<= 1; // puissance de 2
            texH = h;
            image = new BufferedImage(texW, texH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D canvas = image.createGraphics();
            // The atlas is cleared to fully transparent white and glyphs are drawn in white, so
            // only alpha varies and the colour comes from each vertex.
            canvas.setComposite(AlphaComposite.Src);
            canvas.setColor(new Color(255, 255, 255, 0));
            canvas.fillRect(0, 0, texW, texH);
            canvas.setComposite(AlphaComposite.SrcOver);
            hints(canvas);
            canvas.setFont(font);
            canvas.setColor(Color.WHITE);
            for (int c = 32; c < 256; c++) {
                if (!present[c]) continue;
                // The +2 and +ascent offsets here are undone in draw() by subtracting 2*scale and
                // (ascent+2)*scale.
                canvas.drawString(String.valueOf((char) c), glyphX[c] + 2, glyphY[c] + 2 + ascent);
            }
            canvas.dispose();
        }

        int texture() {
            // The bml calls run once, on first use, and the BufferedImage is then dropped; later
            // calls return the cached tex.
            if (tex < 0) {
                tex = bml.a();
                bml.a(tex, image, true, true); // upload lissé, bords clampés
                image = null;
            }
            return tex;
        }

        /**
         * The scaled raster width plus TRACK: a raster width of 11 at scale 0.405 gives 4.46+0.12
         * ≈ 4.58 GUI px.
         */
        float advance(char c) { return advances[c] * scale + CleanFont.TRACK; }

        /**
         * Resets tex to -1, so a second call skips the bml call.
         */
        void free() { if (tex >= 0) bml.a(tex); tex = -1; }

        final int texW;
        int texH;
        int ascent;
        final int[] glyphX = new int[256];
        final int[] glyphY = new int[256];
        final int[] glyphW = new int[256];
        final int[] glyphH = new int[256];
        final boolean[] present = new boolean[256];

        private static void hints(Graphics2D g) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
        }
    }

    /** L'atlas gère ce caractère. */
    private boolean ours(char c, Face f) { return c < 256 && f.present[c]; }

    /**
     * Uses the same '§' handling as draw() for bold: 'l' sets it, and a colour code or 'r' clears
     * it. Other codes take no width, and a trailing '§' is measured as a character. Fallback
     * characters add 1 px when bold.
     */
    private float width(String text) {
        if (text == null) return 0;
        float w = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || "0123456789abcdef".indexOf(code) >= 0) bold = false;
                continue;
            }
            Face f = bold ? this.bold : regular;
            if (ours(c, f)) w += f.advance(c);
            else w += vanilla.a(c) + (bold ? 1 : 0);
        }
        return w;
    }

    /** Largeur entière (arrondi vers le haut). */
    @Override
    public int a(String text) { return (int) Math.ceil(width(text)); }

    @Override
    public int a(char c) {
        // '§' reports -1.
        if (c == '§') return -1;
        if (!ours(c, regular)) return vanilla.a(c);
        // Rounds each advance, so summing per-character widths can differ from a(String), which
        // rounds the float total up once.
        return Math.round(regular.advance(c));
    }

    @Override
    public int a(String text, int x, int y, int color) { return a(text, x, y, color, false); }

    @Override
    public int a(String text, float x, float y, int color) { return a(text, x, y, color, true); }

    @Override
    public int a(String text, float x, float y, int color, boolean shadow) {
        if (text == null) return 0;
        // When the top six bits are zero the colour is made opaque: 0xFF0000 becomes 0xFFFF0000,
        // and an alpha of 3 is treated the same way.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            // The shadow pass is offset by 0.6 px. Masking with 0xFCFCFC before shifting quarters
            // each channel without bleeding between them, so 0xFFFFFF becomes 0x3F3F3F and alpha
            // is kept.
            draw(text, x + 0.6f, y + 0.6f, (color & ~0xFFFFFF) | (color & 0xFCFCFC) >> 2, true);
        }
        return (int) Math.ceil(draw(text, x, y, color, false));
    }

    // Texte multiligne, coupé à wrapWidth.
    public void a(String text, int x, int y, int wrapWidth, int color) {
        for (String line : c(text, wrapWidth)) {
            a(line, x, y, color);
            // Each wrapped line moves y down by field a, which the constructor sets to 9.
            y += a;
        }
    }

    private static int codeColor(int code, boolean shadow) {
        // Bit 3 adds 85 to every channel, and bits 2, 1 and 0 add 170 to red, green and blue. Code
        // 6 gets red 255, giving 0xFFAA00; the shadow pass divides each channel by 4.
        int brightness = (code >> 3 & 1) * 85;
        int r = (code >> 2 & 1) * 170 + brightness;
        int g = (code >> 1 & 1) * 170 + brightness;
        int b = (code & 1) * 170 + brightness;
        if (code == 6) r += 85; // orange (§6)
        if (shadow) { r /= 4; g /= 4; b /= 4; }
        return r << 16 | g << 8 | b;
    }

    // Dessin en quads texturés depuis l'atlas ; renvoie le x de fin
    private float draw(String text, float x, float y, int color, boolean shadow) {
        // Rasterising first ensures a changed scale is applied before any atlas data is read.
        faces();
        // Alpha stays fixed for the whole string; colour codes replace only rgb.
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        boolean bold = false, strike = false, under = false;
        Face face = regular;
        List<float[]> lines = new ArrayList<>();

        bfx tessellator = bfx.a();
        bfd buffer = tessellator.c();
        boolean open = false;
        bfl.w();
        bfl.l();
        bfl.a(770, 771, 1, 0);
        bfl.d();
        bfl.a(516, 0.004f);

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                int ci = "0123456789abcdef".indexOf(code);
                if (ci >= 0) {
                    // A colour code also clears bold, strike and underline. 'r' goes back to the
                    // caller's colour, which in the shadow pass is already darkened.
                    rgb = codeColor(ci, shadow); bold = false; strike = false; under = false;
                } else if (code == 'l') bold = true;
                else if (code == 'm') strike = true;
                else if (code == 'n') under = true;
                else if (code == 'r') { rgb = color & 0xFFFFFF; bold = false; strike = false; under = false; }
                continue;
            }
            Face cur = bold ? this.bold : regular;
            float step;
            if (ours(c, cur)) {
                // Quads are batched per face. A new batch starts when the face changes or after a
                // fallback character has ended the previous one with tessellator.b().
                if (!open || cur != face) {
                    if (open) tessellator.b();
                    face = cur;
                    bfl.i(face.texture());
                    buffer.a(7, bms.i);
                    open = true;
                }
                float r = ((rgb >> 16) & 0xFF) / 255f;
                float g = ((rgb >> 8) & 0xFF) / 255f;
                float b = (rgb & 0xFF) / 255f;
                float a = alpha / 255f;
                // Shifts by the padding and ascent so the glyph's baseline lands BASELINE below y.
                // The UVs are the cell rectangle divided by the atlas size.
                float x0 = x - 2.0f * cur.scale;
                float y0 = y + BASELINE - (cur.ascent + 2) * cur.scale;
                float x1 = x0 + cur.glyphW[c] * cur.scale;
                float y1 = y0 + cur.glyphH[c] * cur.scale;
                float u0 = (float) cur.glyphX[c] / cur.texW;
                float v0 = (float) cur.glyphY[c] / cur.texH;
                float u1 = (float) (cur.glyphX[c] + cur.glyphW[c]) / cur.texW;
                float v1 = (float) (cur.glyphY[c] + cur.glyphH[c]) / cur.texH;
                buffer.b(x0, y1, 0).a(u0, v1).a(r, g, b, a).d();
                buffer.b(x1, y1, 0).a(u1, v1).a(r, g, b, a).d();
                buffer.b(x1, y0, 0).a(u1, v0).a(r, g, b, a).d();
                buffer.b(x0, y0, 0).a(u0, v0).a(r, g, b, a).d();
                step = cur.advance(c);
            } else {
                if (open) { tessellator.b(); open = false; }
                // A bold fallback character gets a "§l" prefix so mc.k applies its own bold, and
                // the advance comes from mc.k's width of that same string.
                String s = (bold ? "§l" : "") + c;
                int col = (alpha << 24) | rgb;
                vanilla.a(s, x, y, col, false);
                step = vanilla.a(s);
                // le dessin vanilla peut couper le blend : on le réactive
                bfl.l();
            }
            if (strike) {
                // The rectangles are kept until every glyph batch is finished; storing rgb in a
                // float stays exact because every 24-bit value fits the float mantissa.
                lines.add(new float[]{x, y + 3.5f, x + step, y + 4.5f, rgb});
            }
            if (under) lines.add(new float[]{x, y + 8f, x + step, y + 9f, rgb});
            x += step;
        }
        // The last batch is still open when the loop ends and must be ended here.
        if (open) tessellator.b();

        // Strike and underline bars use the string's alpha with the colour that was active at
        // their character.
        for (float[] l : lines) Draw.fillF(l[0], l[1], l[2], l[3], (alpha << 24) | (int) l[4]);
        bfl.c(1, 1, 1, 1);
        bfl.a(516, 0.1f);
        // The returned x is where the next character would start, with advances summed as floats.
        return x;
    }
}
