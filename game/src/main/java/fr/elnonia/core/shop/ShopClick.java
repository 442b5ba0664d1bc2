/*
 * Decides whether a window click is a Bed Wars shop buy. isShop checks the window and handles
 * checks the click, and both must hold for the click to go to the server without the local apply.
 */
package fr.elnonia.core.shop;

import java.util.Locale;
import java.util.Set;

/**
 * Which window clicks are Bed Wars shop buys that can go straight to the server: the shop answers
 * with the bought item, so applying the click locally first only adds a wait.
 */
public final class ShopClick {
    /** The item shop's pages and the team upgrades, lower-cased. */
    private static final Set<String> TITLES = Set.of("quick buy", "blocks", "melee", "armor", "tools",
            "ranged", "potions", "utility", "rotating items", "upgrades & traps", "queue a trap");

    private ShopClick() {
    }

    /** A shop window: a chest in Bed Wars whose title is a shop page's. */
    public static boolean isShop(boolean inBedwars, boolean chest, String title) {
        // Titles are trimmed and lower-cased, so spacing and case do not matter.
        return inBedwars && chest && title != null && TITLES.contains(title.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A buy: a plain left or right click (mode 0) on an item of the chest part, not of your own
     * inventory below it, with nothing held on the cursor.
     */
    public static boolean handles(int mode, int button, int slotId, int chestSize, boolean hasItem,
                                  boolean cursorEmpty) {
        // In a chest window the chest slots come before the player's inventory, so a slotId below
        // chestSize is a chest slot.
        return mode == 0 && (button == 0 || button == 1) && slotId < chestSize && hasItem && cursorEmpty;
    }
}
