/*
 * Checks that PartyTracker, fed one chat line at a time through line, keeps the party members in
 * the order first seen, without ranks or colour codes. It drops members on leave, kick or
 * disconnect, and ends the party when the user leaves or it is disbanded.
 */
package fr.elnonia.core.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class PartyTrackerTest {

    @Test
    void joinsAndLeaves() {
        PartyTracker p = new PartyTracker();
        p.line("\u00a7eYou have joined \u00a7b[MVP\u00a7c+\u00a7b] Steve's \u00a7eparty!");
        // One line can add several members, split at the commas.
        p.line("\u00a7eYou'll be partying with: \u00a7a[VIP] Alex\u00a7e, \u00a77Kai_2");
        p.line("\u00a76[MVP\u00a7c++\u00a76] Dana \u00a7ejoined the party.");
        assertEquals(List.of("Steve", "Alex", "Kai_2", "Dana"), List.copyOf(p.members()));
        // Lookup ignores case.
        assertTrue(p.contains("steve"));
        p.line("\u00a7a[VIP] Alex \u00a7ehas left the party.");
        p.line("\u00a77Kai_2 \u00a7ehas been removed from the party.");
        // Removal for a disconnect is handled like a leave or a kick.
        p.line("\u00a7eDana \u00a7ewas removed from your party because they disconnected.");
        assertEquals(List.of("Steve"), List.copyOf(p.members()));
        p.line("\u00a7eYou left the party.");
        assertFalse(p.inParty());
    }

    @Test
    void partyList() {
        PartyTracker p = new PartyTracker();
        // The leader and member lines of the party list each add names, with ranks and status dots
        // removed.
        p.line("\u00a7eParty Leader: \u00a7b[MVP+] Steve \u00a7a\u25cf");
        p.line("\u00a7eParty Members: \u00a7a[VIP] Alex\u00a7a \u25cf \u00a77Kai \u00a7c\u25cf");
        assertEquals(List.of("Steve", "Alex", "Kai"), List.copyOf(p.members()));
        // A disband by the leader ends the party just as leaving does.
        p.line("\u00a7b[MVP+] Steve \u00a7ehas disbanded the party!");
        assertFalse(p.inParty());
    }
}
