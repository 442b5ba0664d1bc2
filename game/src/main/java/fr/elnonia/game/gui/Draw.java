package fr.elnonia.game.gui;

import fr.elnonia.core.config.Accent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import unnamed.avc;
import unnamed.ave;
import unnamed.avn;
import unnamed.avp;
import unnamed.bfd;
import unnamed.bfl;
import unnamed.bfx;
import unnamed.bms;
import unnamed.zx;

/**
 * Utilitaires de dessin GUI (rectangles arrondis, panneaux, texte, items),
 * rendus avec le même pipeline que {@link avp#a}.
 */
public final class Draw {

    // Teinte d'accent courante (réglée par useAccent).
    public static int ACCENT = -11141121;
    public static int ACCENT_INK = -15853028;
    public static final int TEXT = -1776409;
    public static final int TEXT_MUTED = -7697773;
    // Fond de panneau translucide.
    public static final int SURFACE = 0xF0151518;
    // Fond des panneaux de menu ; alpha réglé par menuOpacity.
    public static int SURFACE_SOLID = 0xFF141417;
    // Ombre forcée sur le texte quand les menus sont translucides.
    public static boolean menuShadow;
    public static final int SURFACE_RAISED = -14803421;
    public static final int SURFACE_HOVER = -14277076;
    public static final int TRACK = -13224387;
    public static final int HAIRLINE = -14408662;
    public static final int LABEL = -6643544;

    /**
     * Texte dans {@code maxW} px (centré si demandé) : s'il dépasse, il est
     * réduit (plancher 0.6), et tronqué avec "..." si cela ne suffit pas.
     */
    public static void fitted(avn font, String s, int x, int y,
                              int maxW, int color, boolean shadow, boolean centre) {
        // It fits, so it is drawn unscaled and centred by integer halving.
        int w = font.a(s);
        if (w <= maxW) {
            text(font, s, centre ? x + (maxW - w) / 2 : x, y, color, shadow || menuShadow);
            return;
        }
        // Floor 0.6. Example: w=150, maxW=100 gives 0.667 and fits; w=200 gives 0.6, i.e. 120 px,
        // so the text is truncated.
        float scale = Math.max(0.6f, (float) maxW / w);
        String shown = s;
        if (w * scale > maxW) {
            // Drops trailing characters until the text plus "..." fits at that scale; at least one
            // character is always kept.
            while (shown.length() > 1 && font.a(shown + "...") * scale > maxW)
                shown = shown.substring(0, shown.length() - 1);
            shown += "...";
        }
        float tw = font.a(shown) * scale;
        bfl.E();
        // (1-scale)*4 keeps the shrunk text centred on a line of about 8 px.
        bfl.b(centre ? x + (maxW - tw) / 2f : x, y + (1 - scale) * 4f, 0);
        bfl.a(scale, scale, 1);
        Draw.text(font, shown, 0, 0, color, shadow || menuShadow);
        bfl.F();
    }

    /**
     * Opacité des menus, bornée à 40–100 %. Recalcule {@link #SURFACE_SOLID}
     * et active l'ombre du texte sous 90 %.
     */
    public static void menuOpacity(int percent) {
        // The shadow test uses the raw percent, before clamping.
        menuShadow = percent < 90;
        // Integer scaling: 40 gives 102 (0x66), 100 gives 255.
        int a = Math.max(40, Math.min(100, percent)) * 255 / 100;
        SURFACE_SOLID = (a << 24) | 0x141417;
    }

    private Draw() {}

    /** Applique la teinte d'accent. */
    public static void useAccent(Accent accent) {
        Accent.use(accent);
        ACCENT = accent.argb();
        ACCENT_INK = accent.ink();
    }


    /** Noir pur à l'opacité voulue, en pourcent (ex. 70 = assombrissement modéré). */
    public static int black(int opacityPercent) {
        int a = Math.max(0, Math.min(100, opacityPercent));
        // 100 gives 0xFF000000, 0 gives 0; out-of-range values are clamped first.
        return Math.round(a * 2.55F) << 24;
    }

    /** Couleur {@code rgb} (0xRRGGBB) à l'opacité voulue, en 0xAARRGGBB. */
    public static int tinted(int rgb, int opacityPercent) {
        return black(opacityPercent) | (rgb & 0xFFFFFF);
    }

    /**
     * Panel arrondi dont les coins sont redressés le long de toute arête
     * partagée avec un autre panel de la frame précédente
     * (cf. {@link #roundedRect(int,int,int,int,int,boolean,boolean,boolean,boolean,int)}).
     */
    public static void panel(int w, int h, int radius, int rgb, int opacityPercent) {
        // Invisible panels return before being recorded, so they never square a neighbour's
        // corners.
        if (opacityPercent <= 0) return;
        if (mergePanels && radius > 0) {
            // Screen rectangle from the modelview matrix: elements 0 and 5 are the scales, 12 and
            // 13 the translation; rotation is ignored.
            FloatBuffer mat = BufferUtils.createFloatBuffer(16);
            GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, mat);
            float sx = mat.get(0), sy = mat.get(5), tx = mat.get(12), ty = mat.get(13);
            float[] now = {tx, ty, tx + w * sx, ty + h * sy};
            synchronized (PANELS_NOW) { PANELS_NOW.add(now); }
            float r = radius * Math.abs(sy);
            boolean tl = true, tr = true, bl = true, br = true;
            // Neighbours come from the previous frame, so a layout change squares corners one
            // frame late. A rectangle within 0.75 px on every side counts as this panel.
            for (float[] o : panelsLast) {
                if (Math.abs(o[0]-now[0])<0.75f && Math.abs(o[1]-now[1])<0.75f
                        && Math.abs(o[2]-now[2])<0.75f && Math.abs(o[3]-now[3])<0.75f) continue; // lui-même
                // A neighbour counts only if it runs along the edge for more than the radius past
                // both ends of this panel's edge span.
                boolean span_y = o[1] < now[3] - r && o[3] > now[1] + r;
                boolean span_x = o[0] < now[2] - r && o[2] > now[0] + r;
                // voisin à DROITE/GAUCHE : arêtes verticales partagées
                if (span_y && Math.abs(o[0] - now[2]) <= TOUCH) {
                    // A corner is squared only when the neighbour reaches within r of that end of
                    // the edge.
                    if (o[1] <= now[1] + r) tr = false;
                    if (o[3] >= now[3] - r) br = false;
                }
                if (span_y && Math.abs(o[2] - now[0]) <= TOUCH) {
                    if (o[1] <= now[1] + r) tl = false;
                    if (o[3] >= now[3] - r) bl = false;
                }
                // voisin au-DESSUS/DESSOUS : arêtes horizontales partagées
                if (span_x && Math.abs(o[1] - now[3]) <= TOUCH) {
                    if (o[0] <= now[0] + r) bl = false;
                    if (o[2] >= now[2] - r) br = false;
                }
                if (span_x && Math.abs(o[3] - now[1]) <= TOUCH) {
                    if (o[0] <= now[0] + r) tl = false;
                    if (o[2] >= now[2] - r) tr = false;
                }
            }
            roundedRect(0, 0, w, h, radius, tl, tr, bl, br, tinted(rgb, opacityPercent));
            return;
        }
        roundedRect(0, 0, w, h, radius, tinted(rgb, opacityPercent));
    }


    /**
     * When false, panel() records nothing and rounds every corner.
     */
    public static boolean mergePanels = true;
    private static final float TOUCH = 1.5f; // tolérance (px) « deux panels se touchent bord à bord »
    private static final List<float[]> PANELS_NOW = new ArrayList<>();
    private static List<float[]> panelsLast = new ArrayList<>();

    /** Début de frame : les panels de la frame écoulée servent de voisins
     * pour la suivante. */
    public static void newPanelFrame() {
        // panelsLast gets a fresh copy, so a loop in panel() over the previous list is unaffected
        // by this clear.
        synchronized (PANELS_NOW) {
            panelsLast = new ArrayList<>(PANELS_NOW);
            PANELS_NOW.clear();
        }
    }


    public static void roundedRect(int x1, int y1, int x2, int y2, int radius,
                                   boolean tl, boolean tr, boolean bl, boolean br, int color) {
        // A reversed or empty rectangle clamps r to 0 and gives a plain fill.
        int r = Math.max(0, Math.min(radius, Math.min(x2 - x1, y2 - y1) / 2));
        // aucun arrondi ou tous les coins arrondis : version à coins égaux
        if (r == 0 || (tl && tr && bl && br)) {
            roundedRect(x1, y1, x2, y2, r, color);
            return;
        }
        avp.a(x1, y1 + r, x2, y2 - r, color); // colonne centrale, pleine hauteur
        for (int i = 0; i < r; i++) {
            // Each of the r outer rows is inset by d on its rounded corners only. Example r=4: d
            // is 2, 1, 0, 0 from the edge inward.
            double dy = r - i - 0.5;
            int d = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            avp.a(x1 + (tl ? d : 0), y1 + i,         x2 - (tr ? d : 0), y1 + i + 1, color);   // bande haute
            avp.a(x1 + (bl ? d : 0), y2 - i - 1,     x2 - (br ? d : 0), y2 - i,     color);   // bande basse
        }
    }


    public static void fillF(float x1, float y1, float x2, float y2, int argb) {
        // The unsigned shift makes alpha 0xFF read as 1.0 instead of a negative value.
        float a = (argb >>> 24) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        bfx t = bfx.a();
        bfd bufferBuilder = t.c();
        bfl.l();
        bfl.x();
        bfl.a(770, 771, 1, 0);
        // Float coordinates allow fractional rectangles such as CleanFont's strike and underline.
        bufferBuilder.a(GL11.GL_QUADS, bms.f);
        bufferBuilder.b(x1, y2, 0.0D).a(r, g, b, a).d();
        bufferBuilder.b(x2, y2, 0.0D).a(r, g, b, a).d();
        bufferBuilder.b(x2, y1, 0.0D).a(r, g, b, a).d();
        bufferBuilder.b(x1, y1, 0.0D).a(r, g, b, a).d();
        t.b();
        bfl.w();
    }

    /** Remplace l'alpha d'une couleur. */
    public static int withAlpha(int rgb, int alpha) { return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF); }

    /** Rectangle arrondi aux quatre coins égaux ; le rayon est borné à la moitié du plus petit côté. */
    public static void roundedRect(int x1, int y1, int x2, int y2, int radius, int color) {
        int r = Math.max(0, Math.min(radius, Math.min(x2 - x1, y2 - y1) / 2));
        if (r == 0) {
            avp.a(x1, y1, x2, y2, color);
            return;
        }
        avp.a(x1, y1 + r, x2, y2 - r, color);
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            int d = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            avp.a(x1 + d, y1 + i,         x2 - d, y1 + i + 1, color);
            avp.a(x1 + d, y2 - i - 1,     x2 - d, y2 - i,     color);
        }
    }

    /** Éclaircit les gris du texte des panels quand l'option est cochée. */
    public static boolean whiteText = true;

    /** Texte du HUD : éclairci si l'option est cochée. */
    public static void hud(avn font, String text, int x, int y, int color, boolean shadow) {
        text(font, panelText(text), x, y, color, shadow);
    }

    /**
     * Transforme un texte de panneau selon l'option : §7 devient §f et §8 devient §7.
     */
    public static String panelText(String text) {
        // Order matters: replacing §8 first would let the next replace turn it into §f. Null is
        // returned unchanged.
        return (whiteText && text != null) ? text.replace("§7", "§f").replace("§8", "§7") : text;
    }

    /** Dessine un texte avec la police donnée. */
    public static void text(avn font, String text, int x, int y, int color, boolean shadow) {
        font.a(text, x, y, color, shadow);
    }

    /**
     * Dessine le modèle d'un item à {@code (x,y)} à l'échelle donnée, puis
     * restaure l'état GL touché.
     */
    public static void item(zx stack, float x, float y, float scale) {
        if (stack == null) return;
        ave mc = ave.A();
        // Sauvegarde de l'état GL modifié par le rendu de l'item
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean light = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        bfl.E();
        bfl.b(x, y, 0);
        bfl.a(scale, scale, 1);
        // Même préparation que le rendu d'item en GUI vanilla
        bfl.B();
        avc.c();
        bfl.j();
        mc.ag().b(stack, 0, 0);
        avc.a();
        bfl.C();
        bfl.F();

        if (depth) bfl.j(); else bfl.i();
        if (light) bfl.e(); else bfl.f();
        if (blend) bfl.l(); else bfl.k();
        // Remise à zéro de la texture liée et de la couleur
        bfl.i(0);
        bfl.c(1, 1, 1, 1);
    }

    /**
     * Pastille « i » 9×9 arrondie, à la couleur d'accent au survol.
     */
    public static void infoBadge(avn font, int x, int y, boolean hover) {
        // On a 9 px square, radius 4 is the largest the clamp allows (9/2 = 4).
        roundedRect(x, y, x + 9, y + 9, 4, hover ? ACCENT : TRACK);
        text(font, "i", x + 4, y + 1, hover ? ACCENT_INK : TEXT, false);
    }


    public static void tooltip(avn font, String text, int mx, int my, int screenW, int screenH) {
        List<String> lines = font.c(text, 180);
        int w = 0;
        for (String l : lines) w = Math.max(w, font.a(l));
        // Lines are wrapped at 180 px; the height is 6 plus 10 per line.
        int h = 6 + lines.size() * 10;
        int x = mx + 10;
        int y = my + 8;
        // The tooltip flips left of the cursor, and both moves keep it at least 2 px from the
        // screen edge.
        if (x + w + 8 > screenW) x = Math.max(2, mx - w - 14);   // pas hors écran à droite
        if (y + h > screenH) y = Math.max(2, screenH - h - 2);        // ni en bas
        bfl.E();
        bfl.b(0, 0, 400); // au-dessus des éléments du menu
        // Accent border: a rectangle 1 px larger on each side, behind the dark fill.
        roundedRect(x - 1, y - 1, x + w + 9, y + h + 1, 4, ACCENT);
        roundedRect(x, y, x + w + 8, y + h, 3, 0xFF101013);
        int ty = y + 4;
        for (String l : lines) {
            text(font, l, x + 4, ty, TEXT, false);
            ty += 10;
        }
        bfl.F();
    }

    /** Souris dans un rectangle ? */
    public static boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Right and bottom edges are excluded, so adjacent rectangles never both claim a point.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
