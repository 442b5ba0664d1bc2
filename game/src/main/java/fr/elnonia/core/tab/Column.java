/*
 * Lists every table column with two flags: whether it has meaning on the ranked network and
 * whether its text is right-aligned. The per-mode lists give each mode's starting layout. Header
 * and settings texts come from I18n keys built from the constant's name, so renaming a constant
 * changes its keys.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.i18n.I18n;

import java.util.Arrays;
import java.util.List;

/**
 * The columns of the stats table, in the order the settings offer them. Hypixel columns read the
 * stats of the mode being played (Sky Wars, Duels and Bridge have their own wins, ratios and
 * streaks); RBW_ columns read the ranked stats.
 */
public enum Column {
    STAR(false, true),
    NAME(true, false),
    HP(true, true),
    FKDR(false, true),
    WLR(false, true),
    WS(false, true),
    BBLR(false, true),
    FINALS(false, true),
    WINS(false, true),
    KILLS(false, true),
    KDR(false, true),
    LEVEL(false, true),
    TITLE(false, false),
    GOALS(false, true),
    THREAT(false, false),
    PING(true, true),
    TAGS(true, false),
    RBW_RANK(true, false),
    RBW_ELO(true, true),
    RBW_WLR(true, true),
    RBW_WINS(true, true),
    RBW_MVPS(true, true),
    RBW_WS(true, true);

    /**
     * These are Arrays.asList views, which cannot grow or shrink; copy one before editing a
     * layout.
     */
    public static final List<Column> BEDWARS_DEFAULT = Arrays.asList(STAR, NAME, HP, FKDR, WLR, WS, FINALS, TAGS);
    public static final List<Column> SKYWARS_DEFAULT = Arrays.asList(STAR, NAME, KDR, WLR, WS, TAGS);
    public static final List<Column> DUELS_DEFAULT = Arrays.asList(TITLE, NAME, WINS, WLR, WS, TAGS);
    public static final List<Column> BRIDGE_DEFAULT = Arrays.asList(TITLE, NAME, WINS, WLR, GOALS, TAGS);
    public static final List<Column> RANKED_DEFAULT = Arrays.asList(NAME, HP, RBW_ELO, RBW_WLR, RBW_WINS, RBW_MVPS, RBW_WS, TAGS);

    /**
     * True for NAME, HP, PING, TAGS and the RBW_ columns only.
     */
    private final boolean ranked;
    /** Numbers line up on the right. */
    public final boolean rightAligned;

    Column(boolean ranked, boolean rightAligned) {
        this.ranked = ranked;
        this.rightAligned = rightAligned;
    }

    /** Whether the column means something on the ranked network, where Hypixel stats do not count. */
    public boolean ranked() {
        return ranked;
    }

    /** The short header drawn over the column. */
    public String title() {
        // For example, FKDR looks up the key "column.FKDR".
        return I18n.t("column." + name());
    }

    /** The full name the settings list it under, e.g. "Ranked: Wins". */
    public String label() {
        return I18n.t("column_label." + name());
    }
}
