/*
 * Lists what a version brought, for the settings page, and gives the row labels that the menu
 * marks as new. Only the exact string "1.0.1" has items; any other version gives an empty list.
 */
package fr.elnonia.core.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What a version brought, as shown on the settings' "What's new" page. */
public final class WhatsNew {

    /** One novelty: its text key, and the settings page and row label key it leads to, if any. */
    public static final class Item {
        public final String text;
        /** A settings page name, or null for a plain line. */
        public final String page;
        public final String label;

        Item(String text, String page, String label) {
            this.text = text;
            this.page = page;
            this.label = label;
        }
    }

    /**
     * A fixed-size list that forVersion returns as it is, so every caller shares it and none can
     * add to it or remove from it.
     */
    private static final List<Item> V1_0_1 = Arrays.asList(
            new Item("whatsnew.callouts", "GENERAL", "callouts.add"),
            new Item("whatsnew.presets", "PRESETS", "presets.new"),
            new Item("whatsnew.levelhead", "TAB", "tab.levelhead"),
            new Item("whatsnew.arrow", "HIGHLIGHT", "tab.team_arrow_color"),
            new Item("whatsnew.armor", "ALERTS", "team.armor.HELMET"),
            new Item("whatsnew.white_text", "LOOK", "look.white_text"),
            new Item("whatsnew.fixes", null, null));

    private WhatsNew() {}

    public static List<Item> forVersion(String version) {
        // An exact match, so "v1.0.1" or "1.0.1 " gives nothing.
        return "1.0.1".equals(version) ? V1_0_1 : Collections.<Item>emptyList();
    }

    /** Label keys of the rows a version added, which the menu marks as new until clicked. */
    public static List<String> newLabels(String version) {
        List<String> out = new ArrayList<>();
        for (Item item : forVersion(version)) {
            // Items with no row, such as the fixes line, add no label; for 1.0.1 that leaves six.
            if (item.label != null) out.add(item.label);
        }
        return out;
    }
}
