/*
 * Checks ThreatScorer: how presets band the star-times-FKDR-squared index, one-step bumps from WLR
 * and winstreak in a custom preset, and the levels given to nicked, flagged and unknown players.
 */
package fr.elnonia.core.threat;

import fr.elnonia.core.stats.BedwarsStats;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ThreatScorerTest {

    /**
     * Uses MEDIUM as the nick level and no flags, so only the stats decide.
     */
    private static ThreatLevel score(ThreatPreset preset, int star, double fkdr, double wlr, Integer ws) {
        BedwarsStats s = new BedwarsStats();
        s.star = star; s.fkdr = fkdr; s.wlr = wlr; s.winstreak = ws;
        return new ThreatScorer(preset, ThreatLevel.MEDIUM).score(ThreatInput.of(s, false, false, false));
    }

    @Test
    void casualAndSweatBandTheIndex() {
        // The index is star x FKDR squared; each threshold starts the next level.
        assertEquals(ThreatLevel.LOW, score(ThreatPreset.CASUAL, 999, 1, 1, null));
        // 999×1² is just under CASUAL's 1000, and 1000 reaches MEDIUM. 200×5²=5000 gives HIGH and
        // 800×5²=20000 gives EXTREME.
        assertEquals(ThreatLevel.MEDIUM, score(ThreatPreset.CASUAL, 1000, 1, 1, null));
        assertEquals(ThreatLevel.HIGH, score(ThreatPreset.CASUAL, 200, 5, 1, null));
        assertEquals(ThreatLevel.EXTREME, score(ThreatPreset.CASUAL, 800, 5, 1, null));
        // SWEAT places the same indexes one level lower: 5000 is MEDIUM and 20000 is HIGH.
        assertEquals(ThreatLevel.MEDIUM, score(ThreatPreset.SWEAT, 200, 5, 1, null));
        assertEquals(ThreatLevel.HIGH, score(ThreatPreset.SWEAT, 800, 5, 1, null));
        assertSame(ThreatPreset.SWEAT, ThreatPreset.named("SWEAT"));
        assertSame(ThreatPreset.CASUAL, ThreatPreset.named("CASUAL"));
    }

    @Test
    void customBumpsRaiseOneStepEach() {
        // Thresholds 100, 200 and 300, with a WLR bump at 2 and a winstreak bump at 10.
        ThreatPreset custom = new ThreatPreset("CUSTOM", 100, 200, 300, 2, 10);
        // Index 99 is under 100. WLR 2 and streak 10 each count inclusively and add a step.
        assertEquals(ThreatLevel.LOW, score(custom, 99, 1, 1.9, 9));
        assertEquals(ThreatLevel.MEDIUM, score(custom, 99, 1, 2, 9));
        assertEquals(ThreatLevel.HIGH, score(custom, 99, 1, 2, 10));
        // Index 250 is past 200, so two bumps would overshoot EXTREME.
        assertEquals(ThreatLevel.EXTREME, score(custom, 250, 1, 2, 10)); // capped
    }

    @Test
    void nickCheaterReportAndUnknown() {
        ThreatScorer scorer = new ThreatScorer(ThreatPreset.CASUAL, ThreatLevel.HIGH);
        BedwarsStats low = new BedwarsStats();
        low.star = 10; low.fkdr = 1;
        // A nicked player with no stats takes the scorer's nick level, HIGH.
        assertEquals(ThreatLevel.HIGH, scorer.score(ThreatInput.of(null, true, false, false)));
        // The fourth flag lifts the nick level one step, to EXTREME.
        assertEquals(ThreatLevel.EXTREME, scorer.score(ThreatInput.of(null, true, false, true)));
        // That flag alone, with no stats and no nick, leaves UNKNOWN.
        assertEquals(ThreatLevel.UNKNOWN, scorer.score(ThreatInput.of(null, false, false, true)));
        // The third flag gives EXTREME even at index 10.
        assertEquals(ThreatLevel.EXTREME, scorer.score(ThreatInput.of(low, false, true, false)));
        // Index 10 is LOW, and the fourth flag raises it to MEDIUM.
        assertEquals(ThreatLevel.MEDIUM, scorer.score(ThreatInput.of(low, false, false, true)));
    }
}
