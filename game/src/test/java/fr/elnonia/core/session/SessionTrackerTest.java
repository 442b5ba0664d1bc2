/*
 * Checks the session counter. Final kills and deaths come from chat lines matched against the
 * player's name, while games and beds come from differences between successive stats. Pausing
 * stops both the counting and the play clock.
 */
package fr.elnonia.core.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.stats.BedwarsStats;
import org.junit.jupiter.api.Test;

class SessionTrackerTest {

    private static BedwarsStats stats(int wins, int losses, int beds) {
        BedwarsStats s = new BedwarsStats();
        s.wins = wins;
        s.losses = losses;
        s.bedsBroken = beds;
        return s;
    }

    private static String line(SessionTracker.Snapshot s) {
        return s.finalKills + "/" + s.finalDeaths + " " + s.wins + "-" + s.losses + " ws" + s.winstreak
                + " best" + s.bestStreak + " beds" + s.bedsBroken;
    }

    @Test
    void countsFinalsFromChatAndGamesFromStats() {
        SessionTracker t = new SessionTracker();
        // The name is passed as "me", so matching ignores case. Only finals involving the player
        // count: a kill by Me adds a kill, and Me in the void adds a death.
        t.onEvent(ChatEvent.parse("Alex was killed by Me. FINAL KILL!"), "me");
        t.onEvent(ChatEvent.parse("Kai was killed by Me."), "me");
        t.onEvent(ChatEvent.parse("Me fell into the void. FINAL KILL!"), "me");
        t.onEvent(ChatEvent.parse("Bob was shot by Alex. FINAL KILL!"), "me");
        // The first stats only set the base. The updates then add 2 wins, then 1 win and 1 loss,
        // then 1 loss: 3-2, best streak 2, current streak 0, beds 3 + 1 = 4.
        t.onStats(stats(100, 50, 300));
        t.onStats(stats(102, 50, 303));
        t.onStats(stats(103, 51, 303));
        t.onStats(stats(103, 52, 304));
        SessionTracker.Snapshot s = t.snapshot();
        assertEquals("1/1 3-2 ws0 best2 beds4", line(s));
        assertEquals(1.0, s.fkdr());
        assertTrue(s.playedMillis >= 0);
    }

    @Test
    void pauseStopsCountingAndTheClock() throws InterruptedException {
        SessionTracker t = new SessionTracker();
        t.onStats(stats(10, 10, 10));
        t.togglePause();
        // While paused, this final and the 2 wins below are not counted.
        t.onEvent(ChatEvent.parse("Alex was killed by Me. FINAL KILL!"), "Me");
        t.onStats(stats(12, 10, 12));
        long played = t.snapshot().playedMillis;
        // The played time must not move during a 30 ms wait while paused.
        Thread.sleep(30);
        assertEquals(played, t.snapshot().playedMillis);
        t.togglePause();
        // After resuming, stats count from the totals seen while paused, so only the one new win
        // counts.
        t.onStats(stats(13, 10, 12));
        assertEquals("0/0 1-0 ws1 best1 beds0", line(t.snapshot()));
    }
}
