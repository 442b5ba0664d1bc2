/*
 * Checks reading team bed states from sidebar lines. Lines without a team are skipped, and each
 * team gets its colour code and a BED, NO_BED or ELIMINATED state.
 */
package fr.elnonia.core.lobby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class BedStatusTest {

    @Test
    void readsTheTeamLines() {
        List<BedStatus.Team> teams = BedStatus.read(List.of("Diamond II in 4:31", "", "R Red: \u2714 YOU",
                "B Blue: 2", "G Green: \u2718", "S Gray: \u2714", "www.hypixel.net"));
        assertEquals(4, teams.size());
        // A check mark gives BED, a number gives NO_BED and a cross gives ELIMINATED. The colour
        // is the letter code, so Red is c and Gray is 7.
        assertEquals("c:BED 9:NO_BED a:ELIMINATED 8:BED", teams.get(0).color + ":" + teams.get(0).state
                + " " + teams.get(1).color + ":" + teams.get(1).state + " " + teams.get(2).color + ":"
                + teams.get(2).state + " " + teams.get(3).color + ":" + teams.get(3).state);
        assertEquals("Gray", BedStatus.nameOf('7'));
    }
}
