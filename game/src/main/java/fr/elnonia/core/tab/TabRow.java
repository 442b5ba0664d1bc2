/*
 * Row data built by TabModel. Its public flags tell the overlay what to draw around the row. The
 * package-private threat and level are what TabModel sorts and summarises by. The formatted cells
 * sit in a private map that is read through cell.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.threat.ThreatLevel;

import java.util.Map;
import java.util.UUID;

/** One player's row of the table: the text of each column and what the overlay draws around it. */
public final class TabRow {

    public final UUID uuid;
    public final char teamColor;
    public final boolean self;
    /** A teammate or party member as the lobby marks them. */
    public final boolean partyMember;
    /** In the party the chat tracks. */
    public final boolean inParty;
    /** Only the name is filled in. */
    public final boolean spectator;
    /**
     * Package-private, because only TabModel's sort and summary read it.
     */
    final ThreatLevel threat;
    /** What the STAR sort orders by: the star (the ELO in ranked), -1 when unknown. */
    final int level;
    /**
     * Holds only the columns the row was built with.
     */
    private final Map<Column, String> cells;

    TabRow(UUID uuid, char teamColor, boolean self, boolean partyMember, boolean inParty, boolean spectator,
           ThreatLevel threat, int level, Map<Column, String> cells) {
        this.uuid = uuid;
        this.teamColor = teamColor;
        this.self = self;
        this.partyMember = partyMember;
        this.inParty = inParty;
        this.spectator = spectator;
        this.threat = threat;
        this.level = level;
        this.cells = cells;
    }

    /** The column's text with its colour codes; "" for a column the row was not built with. */
    public String cell(Column column) {
        String text = cells.get(column);
        return text == null ? "" : text;
    }
}
