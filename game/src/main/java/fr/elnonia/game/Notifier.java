/*
 * Notices enter through say(), which looks up the player's route for their kind and sends them to
 * chat, to a toast, or to both. Toasts are stored in a shared list capped at four. draw() purges
 * expired toasts, copies the rest under a lock, and hands them to drawToasts, which fades, slides
 * and stacks them at the anchor from position(). chatLine, chatLink and replace write to chat
 * directly and ignore routing. use() must supply the config first; until then every lookup falls
 * back to its default.
 */
package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ave;
import unnamed.avn;
import unnamed.bfl;
import unnamed.et;
import unnamed.eu;
import unnamed.ew;
import unnamed.fa;

/**
 * Routes the mod's notices to chat, toasts or both, per kind, as the player
 * configured, and draws the toast stack.
 */
final class Notifier {

    /**
     * Upper bound on stored toasts; say() evicts the oldest entries beyond it.
     */
    private static final int MAX_TOASTS = 4;
    private static final int TOAST_W    = 200;

    /**
     * Each kind carries a single formatting-code character, which colorOf turns into the colour of
     * the toast's left accent bar.
     */
    enum Kind {
        FLAG('6'),
        ALERT('c'),
        REPORT('a'),
        INFO('b');

        final char color;
        Kind(char color) { this.color = color; }
    }

    /**
     * An immutable toast whose timestamp drives both its fade and its expiry.
     */
    private static final class Toast {
        final Kind kind;
        final String text;
        final long at;
        Toast(Kind kind, String text) { this(kind, text, System.currentTimeMillis()); }
        Toast(Kind kind, String text, long at) { this.kind = kind; this.text = text; this.at = at; }
    }

    /**
     * Null until use() is called; prefix, target, scale, draw and drawToasts each fall back to
     * fixed defaults while it is null.
     */
    private static LookoutConfig config;
    /**
     * Shared between say() and draw(), so every access to it locks on the list itself.
     */
    private static final List<Toast> TOASTS = new ArrayList<Toast>();

    private Notifier() {}

    static void use(LookoutConfig c) { config = c; }

    /** The prefix on chat lines, rendered by the player's style. */
    static String prefix() {
        // Any style other than MINIMAL or COMPACT, including an unknown value, gets the full
        // accent prefix.
        String style = config == null ? "NORMAL" : config.notifyStyle;
        if ("MINIMAL".equals(style)) return "§r";
        if ("COMPACT".equals(style)) return "§8[" + Accent.chat() + "L§8] §r";
        return Accent.prefix();
    }

    /**
     * A route string other than CHAT, TOAST or BOTH makes say() show nothing for that kind; with
     * no config everything goes to chat.
     */
    private static String target(Kind kind) {
        if (config == null) return "CHAT";
        switch (kind) {
            case FLAG:   return config.notifyFlags;
            case ALERT:  return config.notifyAlerts;
            case REPORT: return config.notifyReports;
            default:     return config.notifyInfo;
        }
    }

    /**
     * One chat line, always sent to chat whatever the notice routing says.
     * prefixed=false leaves the text raw.
     */
    static void chatLine(String text, boolean prefixed, String command, String hover) {
        ave mc = ave.A();
        // Nothing is sent while that field is null, and a null text is dropped.
        if (mc.h == null || text == null) return;
        fa line = new fa(prefixed ? prefix() + text : text);
        if (command != null) line.b().a(
                new et(et.a.c, command));
        if (hover != null) line.b().a(
                new ew(ew.a.a, new fa(hover)));
        mc.h.a(line);
    }

    /** Puts a message in place of the chat line with the given id, or
     *  appends it if that fails. */
    static void replace(eu line, int id) {
        ave mc = ave.A();
        if (mc.h == null || line == null) return;
        // If replacing in place throws for any reason, the line is appended as a normal message so
        // it is not lost.
        try {
            mc.q.d().a(line, id);
        } catch (Throwable t) {
            mc.h.a(line);
        }
    }

    /** A prefixed chat line that opens the given URL when clicked. */
    static void chatLink(String text, String url, String hover) {
        ave mc = ave.A();
        if (mc.h == null || text == null || url == null) return;
        fa line = new fa(prefix() + text);
        line.b().a(new et(et.a.a, url));
        if (hover != null) line.b().a(
                new ew(ew.a.a, new fa(hover)));
        mc.h.a(line);
    }

    static void say(Kind kind, String text) {
        say(kind, text, null, null);
    }

    static void say(Kind kind, String text, String command, String hover) {
        ave mc = ave.A();
        // Empty text is dropped as well as null text, so no blank chat line or empty toast
        // appears.
        if (mc.h == null || text == null || text.isEmpty()) return;
        String where = target(kind);

        // Indented sub-lines go to chat without the prefix
        boolean under = text.startsWith("  §8▸ §r");
        if ("CHAT".equals(where) || "BOTH".equals(where)) {
            fa line = new fa(under ? text : prefix() + text);
            if (command != null) line.b().a(
                    new et(et.a.c, command));
            if (hover != null) line.b().a(
                    new ew(ew.a.a, new fa(hover)));
            mc.h.a(line);
        }
        if ("TOAST".equals(where) || "BOTH".equals(where)) {
            // Add and trim run in one locked block so draw() never sees more than four entries;
            // removing index 0 drops the oldest.
            synchronized (TOASTS) {
                TOASTS.add(new Toast(kind, text));
                while (TOASTS.size() > MAX_TOASTS) TOASTS.remove(0);
            }
        }
    }

    /** The active toast anchor, clamped into the current screen. */
    static int[] position(int screenW, int screenH) {
        // Width after scaling, so clamping keeps the whole scaled toast on screen; at 100% scale
        // it is 200.
        int w = Math.round(TOAST_W * scale());
        // A negative toastX means the default: right-aligned with a 6-pixel margin, for example
        // 480 - 200 - 6 = 274.
        int x = (config == null || config.toastX < 0) ? screenW - w - 6 : Math.min(config.toastX, screenW - w);
        // The y anchor is clamped so at least 20 pixels remain below it, and the max(0, …) below
        // stops a small screen from pushing it negative.
        int y = (config == null || config.toastY < 0) ? 6 : Math.min(config.toastY, screenH - 20);
        return new int[]{ Math.max(0, x), Math.max(0, y), w };
    }

    private static float scale() {
        // toastScale is a percentage, so 150 gives 1.5.
        return config == null ? 1f : config.toastScale / 100f;
    }

    static void draw(int screenW, int screenH) {
        long now = System.currentTimeMillis();
        // Lifetime in milliseconds, five seconds without a config; the 300 added below is the
        // fade-out window.
        long life = (config == null ? 5 : config.toastSeconds) * 1000L;

        List<Toast> live;
        synchronized (TOASTS) {
            // A toast is removed only once its 300 ms fade-out has also finished.
            for (Iterator<Toast> it = TOASTS.iterator(); it.hasNext(); ) {
                if (now - it.next().at > life + 300) it.remove();
            }
            // Drawing works on a copy, so the lock is not held during rendering.
            live = new ArrayList<Toast>(TOASTS);
        }
        if (live.isEmpty()) return;
        int[] at = position(screenW, screenH);
        drawToasts(live, at[0], at[1], now, life);
    }

    /**
     * The calibration card: two sample toasts drawn at the toast anchor.
     * Returns {x, y, w, h}.
     */
    static int[] drawDemo(int screenW, int screenH) {
        int[] at = position(screenW, screenH);
        List<Toast> demo = new ArrayList<Toast>();
        // Backdating by one second puts the samples past the 150 ms fade-in, so they draw fully
        // opaque and without slide.
        long shown = System.currentTimeMillis() - 1000;
        if (GameFlagger.active()) {
            demo.add(new Toast(Kind.FLAG,
                    "§6⚑ §l" + I18n.t("flagger.flag") + " §r§fRavenhollow §7- Reach", shown));
        } else {
            demo.add(new Toast(Kind.INFO, I18n.t("link.verified"), shown));
        }
        demo.add(new Toast(Kind.REPORT,
                "§a" + I18n.t("notice.verified", "Marrowind_", "Scaffold", "Hypixel"), shown));
        // A huge lifetime keeps the samples from ever fading, and shifting right by two leaves
        // room for the + 300 inside drawToasts without overflowing.
        int h = drawToasts(demo, at[0], at[1], System.currentTimeMillis(), Long.MAX_VALUE >> 2);
        return new int[]{at[0], at[1], at[2], h};
    }

    /** Draws the stack, newest on top. Returns the rendered height. */
    private static int drawToasts(List<Toast> toasts, int x, int y, long now, long life) {
        avn font = CleanFont.of("toasts");
        float s = scale();
        // Both COMPACT and MINIMAL use tighter padding and spacing.
        boolean compact = config != null && !"NORMAL".equals(config.notifyStyle);
        int opacity = config == null ? 85 : config.toastOpacity;
        // Opacity is a percentage mapped to an alpha byte, for example 85 → 85*255/100 = 216,
        // combined with a fixed dark RGB.
        int bg = ((opacity * 255 / 100) << 24) | 0x141418;
        bfl.E();
        bfl.b(x, y, 0.0F);
        bfl.a(s, s, 1f);
        int ty = 0;
        // Iterating from the end puts the newest toast at the top of the stack.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            long age = now - t.at;
            // Fades in over 150 ms and out over the final 300 ms; with a 5000 ms lifetime, age 75
            // gives 0.5 and age 5150 gives (5300-5150)/300 = 0.5.
            float alpha = Math.min(1f, Math.min(age / 150f, (life + 300 - age) / 300f));
            // Nearly invisible toasts are skipped and take up no space in the stack.
            if (alpha <= 0.02f) continue;
            // Lines wrap to 186 units, leaving room for the accent bar and the text inset; all
            // sizes here are unscaled because the matrix applies the scale.
            List<String> lines = font.c(t.text, TOAST_W - 14);
            int pad = compact ? 3 : 5;
            // Height in unscaled units: two lines at normal padding give 2*10 + 10 - 1 = 29.
            int h = lines.size() * 10 + pad * 2 - 1;
            // Slides in from 12 units to the right at age 0 and settles at 0 once 150 ms have
            // passed.
            int slide = Math.round((1f - Math.min(1f, age / 150f)) * 12);
            // The background's own alpha is multiplied by the fade, so the configured opacity
            // stays the ceiling.
            int alphaBits = Math.round(((bg >>> 24) & 0xFF) * alpha);
            Draw.roundedRect(slide, ty, slide + TOAST_W, ty + h, 3, (alphaBits << 24) | (bg & 0xFFFFFF));
            // A 2-unit accent bar on the left edge, fully opaque apart from the fade.
            Draw.roundedRect(slide, ty, slide + 2, ty + h, 1, (Math.round(255 * alpha) << 24) | (colorOf(t.kind.color) & 0xFFFFFF));
            int ly = ty + pad;
            for (String line : lines) {
                font.a(line, (float) (slide + 8), (float) ly, (Math.round(255 * alpha) << 24) | 0xFFFFFF);
                ly += 10;
            }
            // The gap between toasts is 2 in compact styles and 4 otherwise.
            ty += h + (compact ? 2 : 4);
        }
        bfl.F();
        // The stacked height is converted back to screen pixels so callers can size the demo card.
        return Math.round(ty * s);
    }

    private static int colorOf(char code) {
        String hex = "0123456789abcdef";
        // The code's position among hexadecimal digits selects the colour; an unknown character
        // falls back to white.
        int i = hex.indexOf(code);
        int[] rgb = {0, 0xAA, 0xAA00, 0xAAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
                     0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
        return i < 0 ? 0xFFFFFF : rgb[i];
    }

    /**
     * Delegates to ChatText.strip.
     */
    static String plain(String s) { return ChatText.strip(s); }
}
