/*
 * Draws a player's head from a skin texture in two passes, the face and then the hat, scaled to
 * any size.
 */
package fr.elnonia.game;

import unnamed.ave;
import unnamed.avp;
import unnamed.bfl;
import unnamed.jy;

/** Player heads for the screens and cards: the face of a skin with its hat layer over it. */
final class Heads {

    private Heads() {}

    /** Draws the head size by size at x, y. */
    static void draw(jy skin, int x, int y, int size) {
        ave.A().P().a(skin);
        // White and blended, so an earlier tint does not colour the face and the hat keeps its holes.
        bfl.c(1, 1, 1, 1);
        bfl.l();
        // Each layer is 8x8 on the 64x64 skin: the face at (8, 8), the hat at (40, 8).
        avp.a(x, y, 8, 8, 8, 8, size, size, 64, 64);
        // The hat is drawn second so that it lands over the face.
        avp.a(x, y, 40, 8, 8, 8, size, size, 64, 64);
    }
}
