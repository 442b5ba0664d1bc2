/*
 * Tracks your team's upgrades and trap queue from purchase lines in chat, and prices upgrades from
 * a fixed table. line sorts each purchase by familyOf: an item with a family replaces any owned
 * tier of that family, an item naming a trap joins the queue, and a "trap was set off" line takes
 * the oldest trap off. The static helpers read tier and next cost straight from an item name, so
 * they work on any upgrade string, owned or not.
 */
package fr.elnonia.core.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Your team's Bed Wars upgrades and queued traps, from the purchase lines in chat
 * ("Steve purchased Reinforced Armor II"), with the tiers and diamond costs of each upgrade.
 */
public final class TeamUpgrades {
    private static final Pattern PURCHASED = Pattern.compile("^\\w{1,16} purchased (.+)$");
    /**
     * Splits a trailing numeral from the name: "Reinforced Armor II" gives "Reinforced Armor" and
     * II.
     */
    private static final Pattern NUMERAL = Pattern.compile("^(.+) (I|II|III|IV)$");
    private static final List<String> NUMERALS = List.of("I", "II", "III", "IV");
    /**
     * Forges are named by a word, not a numeral; their place here plus one is their tier.
     */
    private static final List<String> FORGES = List.of("Iron", "Golden", "Emerald", "Molten");
    /** Diamond cost per tier: solo and doubles first, then the 3v3v3v3 and 4v4v4v4 prices. */
    private static final Map<String, int[][]> COSTS = new HashMap<>();

    static {
        // Each entry holds two rows of the same length, one price per tier; a single price, as for
        // Sharpened Swords, means one tier only.
        COSTS.put("Sharpened Swords", new int[][]{{4}, {8}});
        COSTS.put("Reinforced Armor", new int[][]{{2, 4, 8, 16}, {5, 10, 20, 30}});
        COSTS.put("Maniac Miner", new int[][]{{2, 4}, {4, 6}});
        COSTS.put("Forge", new int[][]{{2, 4, 6, 8}, {4, 8, 12, 16}});
        COSTS.put("Heal Pool", new int[][]{{1}, {3}});
        COSTS.put("Dragon Buff", new int[][]{{5}, {5}});
        COSTS.put("Cushioned Boots", new int[][]{{1, 2}, {2, 4}});
    }

    private final List<String> upgrades = new ArrayList<>();
    private final List<String> traps = new ArrayList<>();

    /** Reads one chat line (codes allowed). */
    public void line(String chat) {
        String t = ChatText.strip(chat).trim();
        Matcher m = PURCHASED.matcher(t);
        if (m.matches()) {
            String item = m.group(1);
            String family = familyOf(item);
            if (family != null) {
                // A new tier takes the place of the one owned.
                upgrades.removeIf(u -> family.equals(familyOf(u)));
                upgrades.add(item);
            } else if (item.toLowerCase(Locale.ROOT).contains("trap") && traps.size() < 3) {
                traps.add(item);
            }
        } else if (t.toLowerCase(Locale.ROOT).contains("trap was set off") && !traps.isEmpty()) {
            // Traps go off in the order they were queued.
            traps.remove(0);
        }
    }

    /** A new game: nothing owned, nothing queued. */
    public void reset() {
        upgrades.clear();
        traps.clear();
    }

    /** Owned upgrades at their tier, in the order first bought. */
    public List<String> upgrades() {
        // The list itself, not a copy; it changes as lines are read.
        return upgrades;
    }

    /** Queued traps, the next to go off first. */
    public List<String> traps() {
        return traps;
    }

    /** The upgrade an item belongs to ("Golden Forge" is a Forge), or null for none. */
    public static String familyOf(String item) {
        int space = item.indexOf(' ');
        // Example: "Golden Forge" is a Forge; "Iron" alone has no space and falls through.
        if (space > 0 && item.endsWith(" Forge") && FORGES.contains(item.substring(0, space))) return "Forge";
        Matcher m = NUMERAL.matcher(item);
        String base = m.matches() ? m.group(1) : item;
        // Names outside the table, such as a trap or a shop item, give null.
        return COSTS.containsKey(base) ? base : null;
    }

    /** The name without its tier. */
    public static String baseName(String item) {
        String family = familyOf(item);
        // Forges come back as "Forge", without their word.
        return family != null ? family : item;
    }

    /** The tier an item is: its numeral, or its place among the forges; 1 otherwise. */
    public static int tier(String item) {
        // "Golden Forge" gives 2, since Golden sits at index 1.
        if ("Forge".equals(familyOf(item))) return FORGES.indexOf(item.substring(0, item.indexOf(' '))) + 1;
        Matcher m = NUMERAL.matcher(item);
        // No numeral means the first tier: "Sharpened Swords" and "Heal Pool" are 1.
        return m.matches() ? NUMERALS.indexOf(m.group(2)) + 1 : 1;
    }

    public static int maxTier(String item) {
        int[][] costs = COSTS.get(familyOf(item));
        // Both rows have the same length, so the first row's length is the tier count; an unknown
        // item counts as one tier.
        return costs == null ? 1 : costs[0].length;
    }

    /** Diamonds for the next tier, 0 when there is none; big is the 3v3v3v3 and 4v4v4v4 pricing. */
    public static int nextCost(String item, boolean big) {
        int[][] costs = COSTS.get(familyOf(item));
        int tier = tier(item);
        // The row is indexed by the current tier, which is the next tier's zero-based place:
        // "Reinforced Armor II" costs 8 next, or 20 in the big modes. At the last tier, or for an
        // unknown item, the result is 0.
        return costs == null || tier >= costs[0].length ? 0 : costs[big ? 1 : 0][tier];
    }
}
