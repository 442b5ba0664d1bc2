/*
 * Checks when a click in a window counts as a shop purchase. The window must be a shop by its
 * flags and title, and the click must have accepted arguments and fall inside the window's slots.
 */
package fr.elnonia.core.shop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShopClickTest {

    @Test
    void shopWindows() {
        assertTrue(ShopClick.isShop(true, true, "Quick Buy"));
        assertTrue(ShopClick.isShop(true, true, "Upgrades & Traps"));
        assertFalse(ShopClick.isShop(false, true, "Quick Buy"));
        // Any other title, or a null one, is not a shop.
        assertFalse(ShopClick.isShop(true, true, "Team Chest"));
        assertFalse(ShopClick.isShop(true, true, null));
    }

    @Test
    void buysOnly() {
        assertTrue(ShopClick.handles(0, 0, 19, 54, true, true));
        assertTrue(ShopClick.handles(0, 1, 19, 54, true, true));
        // A first argument of 1 is refused, as is slot 60 past a 54-slot window, or either flag
        // false.
        assertFalse(ShopClick.handles(1, 0, 19, 54, true, true));
        assertFalse(ShopClick.handles(0, 0, 60, 54, true, true));
        assertFalse(ShopClick.handles(0, 0, 19, 54, false, true));
        assertFalse(ShopClick.handles(0, 0, 19, 54, true, false));
    }
}
