/*
 * Defines the built-in tab-list setups as fixed values; apply writes a setup's columns, ranked
 * columns, sort, threat flag and scale into the config, and matches reports whether the config
 * still holds all five, leaving every other setting out of both.
 */
package fr.elnonia.core.config;

import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static fr.elnonia.core.tab.Column.*;

/** The tab-list setups Lookout ships: the Bed Wars and ranked columns, sorting, threat line and size. */
public enum OverlayPreset {
    STANDARD(BEDWARS_DEFAULT, RANKED_DEFAULT, Sort.TEAM, false, 100),
    /**
     * Arrays.asList gives fixed-size lists shared by every use of the constant, which is why apply
     * hands the config copies instead.
     */
    COMPACT(Arrays.asList(STAR, NAME, FKDR, WLR, TAGS), Arrays.asList(NAME, RBW_ELO, RBW_WLR, TAGS),
            Sort.TEAM, false, 85),
    DETAILED(Arrays.asList(STAR, NAME, HP, FKDR, WLR, WS, BBLR, FINALS, WINS, PING, TAGS),
            Arrays.asList(NAME, HP, RBW_RANK, RBW_ELO, RBW_WLR, RBW_WINS, RBW_MVPS, RBW_WS, PING, TAGS),
            Sort.TEAM, true, 100),
    THREAT(Arrays.asList(STAR, NAME, FKDR, WLR, WS, Column.THREAT, TAGS), RANKED_DEFAULT, Sort.THREAT, true, 100);

    private final List<Column> columns, rankedColumns;
    private final Sort sort;
    private final boolean showThreat;
    private final int tabScale;

    OverlayPreset(List<Column> columns, List<Column> rankedColumns, Sort sort, boolean showThreat, int tabScale) {
        this.columns = columns;
        this.rankedColumns = rankedColumns;
        this.sort = sort;
        this.showThreat = showThreat;
        this.tabScale = tabScale;
    }

    /** Copies the lists, so later column changes never touch the preset. */
    public void apply(LookoutConfig c) {
        c.columns = new ArrayList<>(columns);
        c.rankedColumns = new ArrayList<>(rankedColumns);
        c.sort = sort;
        c.showThreat = showThreat;
        c.tabScale = tabScale;
    }

    /**
     * Only the five fields apply sets are compared, so a config with another layout or other
     * modes' columns still matches; column order counts.
     */
    public boolean matches(LookoutConfig c) {
        return columns.equals(c.columns) && rankedColumns.equals(c.rankedColumns) && sort == c.sort
                && showThreat == c.showThreat && tabScale == c.tabScale;
    }
}
