/*
 * Counts a session's stats from two feeds: onEvent reads final kills and deaths from chat, and
 * onStats reads the growth of your fetched stats. Pausing stops both counters and the clock.
 * snapshot freezes the current numbers and the time played into an immutable Snapshot.
 */
package fr.elnonia.core.session;

import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.stats.BedwarsStats;

/**
 * Your stats since the session began. Final kills and final deaths count as the kill lines come;
 * wins, losses, the win streak and beds broken are the growth of your own stats between two
 * fetches, since the chat does not say who won. While paused neither counts and the clock stops.
 */
public final class SessionTracker {
    private final long startedAt = System.currentTimeMillis();
    /**
     * 0 means the session is running; any other value is the time the pause began.
     */
    private long pausedAt;
    private long pausedMillis;
    private BedwarsStats last;
    private int finalKills, finalDeaths, wins, losses, winstreak, bestStreak, bedsBroken;

    /** A chat event; self is your name. */
    public void onEvent(ChatEvent event, String self) {
        // Non-final kills and every event during a pause are ignored; names match regardless of
        // case.
        if (pausedAt != 0 || !(event instanceof ChatEvent.Kill k) || !k.finalKill) return;
        if (self.equalsIgnoreCase(k.killer)) finalKills++;
        if (self.equalsIgnoreCase(k.victim)) finalDeaths++;
    }

    /** Your stats as fetched now; the first fetch is the base the rest is counted from. */
    public void onStats(BedwarsStats now) {
        if (last != null && pausedAt == 0) {
            // Math.max stops a drop in the fetched totals from counting as a negative. For
            // example, wins going from 10 to 12 and losses from 5 to 6 reset the streak, then add
            // 2 to it, 2 to wins and 1 to losses.
            int won = Math.max(0, now.wins - last.wins);
            // A loss ends the streak; wins in the same fetch start the next one.
            if (now.losses > last.losses) winstreak = 0;
            winstreak += won;
            bestStreak = Math.max(bestStreak, winstreak);
            wins += won;
            losses += Math.max(0, now.losses - last.losses);
            bedsBroken += Math.max(0, now.bedsBroken - last.bedsBroken);
        }
        // last moves even while paused, so growth during a pause is dropped rather than counted
        // after resuming.
        last = now;
    }

    public void togglePause() {
        long now = System.currentTimeMillis();
        if (pausedAt == 0) {
            pausedAt = now;
        } else {
            pausedMillis += now - pausedAt;
            pausedAt = 0;
        }
    }

    public boolean paused() {
        return pausedAt != 0;
    }

    public Snapshot snapshot() {
        // While paused, the end is frozen at the start of the pause. A session started at 0,
        // paused from 60 s to 90 s and read at 120 s has played 120 − 0 − 30 = 90 s.
        long end = pausedAt != 0 ? pausedAt : System.currentTimeMillis();
        return new Snapshot(end - startedAt - pausedMillis, finalKills, finalDeaths, wins, losses, winstreak,
                bestStreak, bedsBroken);
    }

    /** The session's numbers at one moment. */
    public static final class Snapshot {
        public final long playedMillis;
        public final int finalKills, finalDeaths, wins, losses, winstreak, bestStreak, bedsBroken;

        Snapshot(long playedMillis, int finalKills, int finalDeaths, int wins, int losses, int winstreak,
                 int bestStreak, int bedsBroken) {
            this.playedMillis = playedMillis;
            this.finalKills = finalKills;
            this.finalDeaths = finalDeaths;
            this.wins = wins;
            this.losses = losses;
            this.winstreak = winstreak;
            this.bestStreak = bestStreak;
            this.bedsBroken = bedsBroken;
        }

        /** Final kills per final death; the kills themselves with no deaths. */
        public double fkdr() {
            // 6 kills and 4 deaths give 1.5; 5 kills and no deaths give 5.0.
            return finalDeaths == 0 ? finalKills : (double) finalKills / finalDeaths;
        }
    }
}
