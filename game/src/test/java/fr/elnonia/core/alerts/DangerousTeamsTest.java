/*
 * Checks that DangerousTeams.find leaves out your own color, teams averaging under the threshold
 * and the '\0' entry. It returns the remaining teams best average first, each with its top members
 * formatted to two decimals.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.alerts.DangerousTeams.Member;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DangerousTeamsTest {

    @Test
    void enemyTeamsAtTheThresholdBestFirst() {
        List<DangerousTeams.Team> found = DangerousTeams.find(Arrays.asList(
                new Member("Me", 'c', 9.0), new Member("Friend", 'c', 9.0),
                new Member("Low", '9', 1.0), new Member("Big", '9', 5.0),
                new Member("Ace", 'a', 4.2), new Member("Mid", 'a', 3.1), new Member("Weak", 'a', 2.0),
                new Member("Nick", 'a', null),
                new Member("Odd", 'e', 2.9), new Member("Lobby", '\0', 8.0)), 'c', 3.0);
        // Red is yours, yellow is under, and a player without stats does not pull green down.
        assertEquals(2, found.size());
        assertEquals('a', found.get(0).color);
        // Green averages (4.2 + 3.1 + 2.0) / 3 = 3.1 with Nick's null left out. Blue's (5 + 1) / 2
        // = 3.0 exactly meets the 3.0 threshold, so the bound is inclusive.
        assertEquals(3.1, found.get(0).averageFkdr, 1e-9);
        assertEquals(List.of("Ace 4.20", "Mid 3.10"), found.get(0).top);
        assertEquals('9', found.get(1).color);
        assertEquals(3.0, found.get(1).averageFkdr, 1e-9);
        assertEquals(List.of("Big 5.00", "Low 1.00"), found.get(1).top);
    }
}
