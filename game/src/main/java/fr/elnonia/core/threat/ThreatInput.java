/*
 * Carries the four facts ThreatScorer reads. The fields are package-private, so only the threat
 * package reads them, and of() is the only way to build one.
 */
package fr.elnonia.core.threat;

import fr.elnonia.core.stats.BedwarsStats;

/** What the {@link ThreatScorer} weighs for one player. */
public final class ThreatInput {

    /** Null when there are none, or they do not count (ranked). */
    final BedwarsStats stats;
    final boolean nicked;
    /** A confirmed or verified cheater. */
    final boolean cheater;
    /** Tagged or reported, short of a confirmed cheat. */
    final boolean reported;

    private ThreatInput(BedwarsStats stats, boolean nicked, boolean cheater, boolean reported) {
        this.stats = stats;
        this.nicked = nicked;
        this.cheater = cheater;
        this.reported = reported;
    }

    public static ThreatInput of(BedwarsStats stats, boolean nicked, boolean cheater, boolean reported) {
        return new ThreatInput(stats, nicked, cheater, reported);
    }
}
