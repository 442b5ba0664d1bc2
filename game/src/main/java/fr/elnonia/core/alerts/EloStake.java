/*
 * Computes a ranked game's chance of winning and its ELO swing from the two average ratings and
 * your own recent rating changes, rounding each to an int.
 */
package fr.elnonia.core.alerts;

import java.util.List;

/**
 * What a ranked game puts at stake: the Elo chance of winning from the two teams' average ELO,
 * and the ELO to win or lose, scaled from your own recent gains and losses.
 */
public final class EloStake {

    /** The swing of an even game when your recent games tell nothing. */
    static final double DEFAULT_SWING = 25;

    public final int win;
    public final int loss;
    /** Percent. */
    public final int chance;

    private EloStake(int win, int loss, int chance) {
        this.win = win;
        this.loss = loss;
        this.chance = chance;
    }

    /** recent: your latest ELO changes, gains positive and losses negative; may be empty. */
    public static EloStake of(double mine, double enemy, List<Integer> recent) {
        // Standard Elo expectation: for mine 1500 and enemy 1600, p = 1/(1+10^0.25), about 0.36,
        // so chance is 36; with no recent changes both swings are 25, so win = round(50 × 0.64) =
        // 32 and loss = round(50 × 0.36) = 18.
        double p = 1 / (1 + Math.pow(10, (enemy - mine) / 400));
        // A recent change came from a game of unknown odds; taken as even, it is half the full swing.
        return new EloStake((int) Math.round(2 * swing(recent, 1) * (1 - p)),
                (int) Math.round(2 * swing(recent, -1) * p), (int) Math.round(100 * p));
    }

    /** The average size of the recent changes of one sign. */
    private static double swing(List<Integer> recent, int sign) {
        double sum = 0;
        int n = 0;
        for (int d : recent) {
            // Integer.signum separates gains (1) from losses (-1), and a change of zero counts
            // toward neither.
            if (Integer.signum(d) != sign) continue;
            sum += Math.abs(d);
            n++;
        }
        // Recent changes of +20, +30 and -10 give a win swing of 25 and a loss swing of 10.
        return n == 0 ? DEFAULT_SWING : sum / n;
    }
}
