/*
 * Pins the colour boundaries and the star and rank prefixes. Each threshold value already takes
 * the next colour, so a value just below it stays in the lower band.
 */
package fr.elnonia.core.format;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StatColorsTest {

    @Test
    void thresholdsStartTheNextColour() {
        assertEquals('7', StatColors.fkdr(0.99));
        assertEquals('f', StatColors.fkdr(1));
        assertEquals('c', StatColors.fkdr(6.3));
        assertEquals('5', StatColors.fkdr(10));
        assertEquals('a', StatColors.wlr(1.75));
        assertEquals('e', StatColors.wlr(2.1));
        // A ping of 0 gets its own colour, apart from the low-ping green at 49.
        assertEquals('8', StatColors.ping(0));
        assertEquals('a', StatColors.ping(49));
        assertEquals('c', StatColors.ping(250));
        assertEquals("§7[99✫]", StatColors.star(99));
        assertEquals("§f[100✫]", StatColors.star(100));
        assertEquals("§c[1450✫]", StatColors.star(1450));
    }

    @Test
    void ranks() {
        assertEquals("§6[MVP§c++§6]", StatColors.rank("MVP++"));
        assertEquals("§c[ADMIN]", StatColors.rank("ADMIN"));
        // A null rank gives an empty prefix rather than failing.
        assertEquals("", StatColors.rank(null));
    }
}
