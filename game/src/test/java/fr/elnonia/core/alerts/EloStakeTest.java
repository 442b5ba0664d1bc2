/*
 * Checks EloStake.of for equal averages, where chance is 50 with 25 won or lost. It also checks a
 * side 400 below with recent results 20, 30 and -10, which pulls chance, win and loss apart.
 */
package fr.elnonia.core.alerts;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EloStakeTest {

    @Test
    void oddsFromTheAveragesSwingFromRecentGames() {
        EloStake even = EloStake.of(1000, 1000, List.of());
        assertEquals(50, even.chance);
        assertEquals(25, even.win);
        assertEquals(25, even.loss);
        // 400 below: a 1 in 11 chance; gains averaged 25, losses 10.
        EloStake under = EloStake.of(1000, 1400, List.of(20, 30, -10));
        assertEquals(9, under.chance);
        assertEquals(45, under.win);
        assertEquals(2, under.loss);
    }
}
