/*
 * Drives GamePlan with fixed timestamps and checks when due hands back the /who and the alert.
 * Each fires once per game, the alert only after the delay and a full tab, and every command is
 * spaced by COMMAND_GAP_MS.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.alerts.GamePlan.Action;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GamePlanTest {
    static final long T = 1_000_000L;

    @Test
    void whoAtTheStartAlertAfterTheDelay() {
        GamePlan plan = new GamePlan();
        plan.playerCount(8);
        // Before gameStarted nothing is due, even with the tab full.
        assertTrue(plan.due(T, 8).isEmpty());
        plan.gameStarted(T);
        plan.alertDelay(5000);
        assertEquals(List.of(Action.WHO), plan.due(T, 8));
        assertTrue(plan.due(T + 4999, 8).isEmpty());
        assertEquals(List.of(Action.ALERT), plan.due(T + 5000, 8));
        // Each action fires once: WHO at the start, ALERT at exactly T + 5000, then nothing.
        assertTrue(plan.due(T + 9000, 8).isEmpty());
        // A new world: the next game gets its own /who and alert.
        plan.reset();
        assertFalse(plan.started());
        plan.gameStarted(T + 20000);
        plan.alertDelay(0);
        assertEquals(List.of(Action.WHO, Action.ALERT), plan.due(T + 20000, 0));
    }

    @Test
    void alertWaitsForTheTabToHoldEveryoneWhoJoined() {
        GamePlan plan = new GamePlan();
        plan.playerCount(8);
        plan.gameStarted(T);
        assertEquals(List.of(Action.WHO), plan.due(T, 6));
        plan.playerQuit();
        assertTrue(plan.due(T + 100, 6).isEmpty());
        // Eight expected and six in the tab holds the alert back. A quit lowers the count to
        // seven, which the tab then matches.
        assertEquals(List.of(Action.ALERT), plan.due(T + 200, 7));
        plan.reset();
        plan.playerCount(8);
        plan.gameStarted(T + 10000);
        plan.due(T + 10000, 6);
        assertTrue(plan.due(T + 10000 + GamePlan.TAB_WAIT_MS - 1, 6).isEmpty());
        // When the tab never fills, the alert fires anyway once TAB_WAIT_MS has passed.
        assertEquals(List.of(Action.ALERT), plan.due(T + 10000 + GamePlan.TAB_WAIT_MS, 6));
    }

    @Test
    void commandsKeepTheirGap() {
        GamePlan plan = new GamePlan();
        assertTrue(plan.mayCommand(T));
        // mayCommand(T) returned true and recorded a command at T. So at T + 500 the alert, which
        // the gap does not hold back, is due while WHO waits.
        plan.gameStarted(T + 500);
        // The /who waits for the gap after the last command, and counts as one itself.
        assertEquals(List.of(Action.ALERT), plan.due(T + 500, 0));
        assertEquals(List.of(Action.WHO), plan.due(T + GamePlan.COMMAND_GAP_MS, 0));
        assertFalse(plan.mayCommand(T + 2 * GamePlan.COMMAND_GAP_MS - 1));
        assertTrue(plan.mayCommand(T + 2 * GamePlan.COMMAND_GAP_MS));
    }
}
