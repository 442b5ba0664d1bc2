/*
 * Checks that RushPlanner.plan orders enemy teams for a rush. It leaves out the own team, puts
 * teams with a bed first, sorts them from lowest average up, and breaks ties by distance from the
 * given position.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.alerts.RushPlanner.Player;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class RushPlannerTest {

    @Test
    void bedsFirstThenWeakestThenNearest() {
        List<Player> players = Arrays.asList(
                new Player('c', 0.1, null),
                new Player('9', 2.0, null), new Player('9', 1.0, null),
                new Player('a', 0.5, null),
                new Player('e', 0.8, new double[]{100, 0}), new Player('b', 0.8, new double[]{10, 0}),
                new Player('f', null, null), new Player('d', 3.0, null), new Player('\0', 0.0, null));
        List<RushPlanner.Team> plan = RushPlanner.plan(players, 'c', Set.of('a'), new double[]{0, 0});
        StringBuilder order = new StringBuilder();
        for (RushPlanner.Team t : plan) order.append(t.color);
        // Trace: c is the own team and '\0' does not appear. b and e tie at 0.8, but b is 10 away
        // and e is 100. 9 averages 2.0 and 1.0 to 1.5. f has no value, reads as -1 and sorts after
        // d. a, in the set passed, comes last with no bed.
        assertEquals("be9dfa", order.toString());
        assertEquals(1.5, plan.get(2).average, 1e-9);
        assertEquals(-1, plan.get(4).average);
        assertFalse(plan.get(5).bed);
    }
}
