/*
 * Scores a player in a fixed order of precedence: the cheat flag first, then a nick, then the
 * stats, and a report last.
 */
package fr.elnonia.core.threat;

import fr.elnonia.core.stats.BedwarsStats;

/** Turns what is known of a player into a {@link ThreatLevel} under a preset. */
public final class ThreatScorer {

    private final ThreatPreset preset;
    private final ThreatLevel nickLevel;

    /** nickLevel: the level a nicked player gets, whose real stats are hidden. */
    public ThreatScorer(ThreatPreset preset, ThreatLevel nickLevel) {
        this.preset = preset;
        this.nickLevel = nickLevel;
    }

    public ThreatLevel score(ThreatInput in) {
        // A cheater is EXTREME before anything else is weighed, whether nicked or not.
        if (in.cheater) return ThreatLevel.EXTREME;
        ThreatLevel level;
        // A nick takes the set level and skips the stats bumps; with neither a nick nor stats the
        // level is UNKNOWN, and a report does not raise it.
        if (in.nicked) {
            level = nickLevel;
        } else if (in.stats == null) {
            return ThreatLevel.UNKNOWN;
        } else {
            BedwarsStats s = in.stats;
            // Example under CASUAL: star 300 with an FKDR of 4 gives 4800, which is MEDIUM; a WLR
            // of 5 raises it to HIGH, and a winstreak of 15 raises it to EXTREME.
            double index = s.star * s.fkdr * s.fkdr;
            level = index < preset.t1 ? ThreatLevel.LOW : index < preset.t2 ? ThreatLevel.MEDIUM
                    : index < preset.t3 ? ThreatLevel.HIGH : ThreatLevel.EXTREME;
            if (s.wlr >= preset.wlrBump) level = up(level);
            if (s.winstreak != null && s.winstreak >= preset.winstreakBump) level = up(level);
        }
        return in.reported ? up(level) : level;
    }

    /** One step higher, EXTREME staying EXTREME. */
    private static ThreatLevel up(ThreatLevel level) {
        // Relies on ThreatLevel's declaration order, where the next ordinal is the next level up.
        return level == ThreatLevel.EXTREME ? level : ThreatLevel.values()[level.ordinal() + 1];
    }
}
