/*
 * Checks that PartyJoins groups joins that arrive close together into one party, reported after
 * GAP_MS of quiet. It also checks that teamMode reads the game key first and uses the sidebar's
 * Mode line for an empty key.
 */
package fr.elnonia.core.alerts;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PartyJoinsTest {

    @Test
    void joinsCloseTogetherAreAParty() {
        PartyJoins joins = new PartyJoins();
        joins.joined("Solo", 0);
        joins.joined("Ann", 1000);
        joins.joined("Bob", 1100);
        joins.joined("Cid", 1400);
        assertTrue(joins.poll(1400 + PartyJoins.GAP_MS).isEmpty());
        // The group closes strictly after GAP_MS past the last join, Cid at 1400: it is still open
        // at 1400 + GAP_MS, returned at 1401 + GAP_MS, and handed out only once.
        assertEquals(List.of("Ann", "Bob", "Cid"), joins.poll(1401 + PartyJoins.GAP_MS));
        assertTrue(joins.poll(5000).isEmpty());
        // A lone join is nobody's party; a reset drops a group still forming.
        joins.joined("Dan", 6000);
        assertTrue(joins.poll(7000).isEmpty());
        joins.joined("Eve", 8000);
        joins.joined("Fay", 8100);
        joins.reset();
        assertTrue(joins.poll(9000).isEmpty());
    }

    @Test
    void teamModeByKeyThenSidebar() {
        List<String> doubles = List.of("Mode: Doubles"), solo = List.of("Mode: Solo");
        assertTrue(PartyJoins.teamMode(solo, "BEDWARS_FOUR_FOUR"));
        assertFalse(PartyJoins.teamMode(doubles, "BEDWARS_EIGHT_ONE"));
        assertTrue(PartyJoins.teamMode(doubles, ""));
        assertFalse(PartyJoins.teamMode(solo, null));
        assertFalse(PartyJoins.teamMode(List.of("Map: Lighthouse"), ""));
    }
}
