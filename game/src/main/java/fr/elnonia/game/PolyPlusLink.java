package fr.elnonia.game;

import java.lang.reflect.Method;

import unnamed.bfl;

/**
 * Optional reflective link to the PolyPlus tab badge. Everything is looked up by name at
 * runtime, so Lookout loads without the mod; any failure makes the badge silently absent.
 */
final class PolyPlusLink {

    private PolyPlusLink() {}

    // Resolved lazily, once, under this class's lock.
    private static boolean looked;
    private static Method shouldBadgeTab;
    private static Method blitTab;
    private static int advance = 12;

    private static synchronized void look() {
        if (looked) return;
        // Set before the lookup, so a failed lookup is never retried.
        looked = true;
        try {
            // Looked up without initializing the class.
            Class<?> badge = Class.forName(
                    "org.polyfrost.polyplus.client.PolyPlusBadge",
                    false,
                    PolyPlusLink.class.getClassLoader());
            for (Method m : badge.getMethods()) {
                // Matched by name and parameter count only, since the parameter types are not
                // known here.
                if (m.getName().equals("shouldBadgeTab") && m.getParameterCount() == 1) {
                    shouldBadgeTab = m;
                }
                if (m.getName().equals("blitTab") && m.getParameterCount() == 2) blitTab = m;
            }
            // If this field is missing, the badge is disabled and advance stays 12.
            advance = badge.getField("BADGE_ADVANCE").getInt(null);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            shouldBadgeTab = null;
        }
        // Both methods are needed, so without blitTab no entry ever reports a badge.
        if (blitTab == null) shouldBadgeTab = null;
    }

    /**
     * Whether the mod wants a badge on this tab entry, or false where it is not installed.
     * A throw disables further queries and counts as no badge.
     */
    static boolean badged(Object tabEntry) {
        look();
        if (shouldBadgeTab == null || tabEntry == null) return false;
        // Any result other than Boolean.TRUE counts as no badge.
        try { return Boolean.TRUE.equals(shouldBadgeTab.invoke(null, tabEntry)); }
        catch (ReflectiveOperationException | RuntimeException e) { shouldBadgeTab = null; return false; }
    }

    /** Draws the badge at the given position, restoring the GL colour afterwards. */
    static void draw(int x, int y) {
        if (blitTab == null) return;
        try {
            blitTab.invoke(null, x, y);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            // A drawing failure stops further badge queries, but blitTab itself is kept.
            shouldBadgeTab = null;
        }
        finally {
            bfl.c(1F, 1F, 1F, 1F);
        }
    }

    /** Horizontal space the badge takes: the mod's BADGE_ADVANCE, or 12 without it. */
    static int advance() {
        look();
        return advance;
    }
}
