/*
 * Holds the default first purchases for each of the four ranked roles as comma-separated item
 * names, from index 0 for role 1 to index 3 for role 4.
 */
package fr.elnonia.core.alerts;

/** What each ranked role (1 to 4) buys first; the player edits the kits in the settings. */
public final class BuyPlan {

    /** Role 1 rushes, role 2 follows up, role 3 defends the bed, role 4 takes mid. */
    public static final String[] DEFAULT_KITS = {
        "Wool, Stone Sword, Chainmail Armor",
        "Wool, Stone Sword, Fireball",
        "End Stone, Glass, Shears",
        "Iron Armor, Bow, Ender Pearl",
    };

    private BuyPlan() {}
}
