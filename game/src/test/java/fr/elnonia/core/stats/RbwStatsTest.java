/*
 * Checks how an RBW Elo maps to a rank name, how a rank name maps to a colour code, and how the
 * two make the Elo cell.
 */
package fr.elnonia.core.stats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbwStatsTest {

    @Test
    void rankOfEloAndItsColour() {
        assertEquals("Coal", RbwStats.rankOf(-5));
        assertEquals("Coal", RbwStats.rankOf(99));
        assertEquals("Iron", RbwStats.rankOf(100));
        assertEquals("Ruby", RbwStats.rankOf(620));
        assertEquals("Quartz", RbwStats.rankOf(5000));
        // The rank name matches in any case, and a null or unknown rank falls back to '7'.
        assertEquals('c', RbwStats.colorOf("ruby"));
        assertEquals('7', RbwStats.colorOf(null));
        assertEquals('7', RbwStats.colorOf("Bronze"));
        RbwStats r = new RbwStats();
        r.elo = 905; r.rank = "Amethyst";
        assertEquals("§5905", r.cell());
    }
}
