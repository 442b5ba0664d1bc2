/*
 * Saves and restores a named tab-list setup against the config: capture copies the config's tab
 * fields into a new preset, apply writes them back, and matches compares them field by field.
 * Column lists are copied in both directions, so a preset and the config never share a list.
 * cleanName fits a name for the menu.
 */
package fr.elnonia.core.config;

import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab-list setup the player saved under a name: layout, sorting, what rows show, the columns
 * of every mode, size and background. Public fields, so it saves with the config and shares as
 * JSON.
 */
public final class CustomPreset {
    /**
     * capture stores the name exactly as given, so cleaning it with cleanName is left to whoever
     * calls capture.
     */
    public String name;
    public String tabLayout;
    public TabModel.Sort sort;
    public boolean showThreat, showHeads, tabRanks, rowStripes, tabHeader, tabFooter;
    public String partyRows;
    /**
     * Each list belongs to this preset alone, since capture and apply both copy, so edits to the
     * config's lists never reach here.
     */
    public List<Column> columns, skywarsColumns, duelsColumns, bridgeColumns, rankedColumns;
    public int tabScale, tabOpacity;

    /** The config's current setup under a name; the lists are copies. */
    public static CustomPreset capture(String name, LookoutConfig c) {
        CustomPreset p = new CustomPreset();
        p.name = name;
        p.tabLayout = c.tabLayout;
        p.sort = c.sort;
        p.showThreat = c.showThreat;
        p.showHeads = c.showHeads;
        p.tabRanks = c.tabRanks;
        p.rowStripes = c.rowStripes;
        p.tabHeader = c.tabHeader;
        p.tabFooter = c.tabFooter;
        p.partyRows = c.partyRows;
        p.columns = new ArrayList<>(c.columns);
        p.skywarsColumns = new ArrayList<>(c.skywarsColumns);
        p.duelsColumns = new ArrayList<>(c.duelsColumns);
        p.bridgeColumns = new ArrayList<>(c.bridgeColumns);
        p.rankedColumns = new ArrayList<>(c.rankedColumns);
        p.tabScale = c.tabScale;
        p.tabOpacity = c.tabOpacity;
        return p;
    }

    /** Puts the setup back; the config gets copies of the lists, so editing it leaves the preset as saved. */
    public void apply(LookoutConfig c) {
        c.tabLayout = tabLayout;
        c.sort = sort;
        c.showThreat = showThreat;
        c.showHeads = showHeads;
        c.tabRanks = tabRanks;
        c.rowStripes = rowStripes;
        c.tabHeader = tabHeader;
        c.tabFooter = tabFooter;
        c.partyRows = partyRows;
        c.columns = new ArrayList<>(columns);
        c.skywarsColumns = new ArrayList<>(skywarsColumns);
        c.duelsColumns = new ArrayList<>(duelsColumns);
        c.bridgeColumns = new ArrayList<>(bridgeColumns);
        c.rankedColumns = new ArrayList<>(rankedColumns);
        c.tabScale = tabScale;
        c.tabOpacity = tabOpacity;
    }

    /** Whether the config holds this setup right now. */
    public boolean matches(LookoutConfig c) {
        // Lists compare by equals, so they match only with the same columns in the same order;
        // moving one column in the config ends the match.
        return tabLayout.equals(c.tabLayout) && sort == c.sort && showThreat == c.showThreat
                && showHeads == c.showHeads && tabRanks == c.tabRanks && rowStripes == c.rowStripes
                && tabHeader == c.tabHeader && tabFooter == c.tabFooter && partyRows.equals(c.partyRows)
                && columns.equals(c.columns) && skywarsColumns.equals(c.skywarsColumns)
                && duelsColumns.equals(c.duelsColumns) && bridgeColumns.equals(c.bridgeColumns)
                && rankedColumns.equals(c.rankedColumns) && tabScale == c.tabScale && tabOpacity == c.tabOpacity;
    }

    /** A name fit for the menu: no control characters or § codes, trimmed, at most 20 characters. */
    public static String cleanName(String name) {
        // Removal comes before the trim, so " §aHi " becomes "aHi": only the § sign goes, not the
        // code letter after it.
        String s = name == null ? "" : name.replaceAll("[\\p{Cntrl}\u00a7]", "").trim();
        // Trimmed again after the cut, because the cut can end on a space: a 25-character name
        // whose 20th character is a space keeps 19.
        return s.length() > 20 ? s.substring(0, 20).trim() : s;
    }
}
