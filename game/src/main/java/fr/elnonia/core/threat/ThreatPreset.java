/*
 * Holds the index thresholds and the bump limits that ThreatScorer reads, along with the two
 * built-in presets.
 */
package fr.elnonia.core.threat;

/**
 * The thresholds of a threat preset on the index (star x FKDR squared): below t1 is LOW, below t2
 * MEDIUM, below t3 HIGH, above EXTREME. A WLR of at least {@code wlrBump} and a winstreak of at
 * least {@code winstreakBump} each raise the level one step.
 */
public final class ThreatPreset {

    /** The everyday preset; the custom settings start from the same values. */
    public static final ThreatPreset CASUAL = new ThreatPreset("CASUAL", 1000, 5000, 20000, 5, 15);
    /** For high-level lobbies: only the strongest players stand out. */
    public static final ThreatPreset SWEAT = new ThreatPreset("SWEAT", 5000, 20000, 80000, 10, 30);

    public final String name;
    /**
     * Compared with strict less-than, so under CASUAL a star of 200 with an FKDR of 3 gives 1800,
     * which is MEDIUM, while under SWEAT it is LOW.
     */
    final double t1, t2, t3;
    final int wlrBump, winstreakBump;

    public ThreatPreset(String name, double t1, double t2, double t3, int wlrBump, int winstreakBump) {
        this.name = name;
        this.t1 = t1;
        this.t2 = t2;
        this.t3 = t3;
        this.wlrBump = wlrBump;
        this.winstreakBump = winstreakBump;
    }

    /** SWEAT by its name, CASUAL for any other. */
    public static ThreatPreset named(String name) {
        // The match is exact and case-sensitive: "sweat" and null both give CASUAL.
        return "SWEAT".equals(name) ? SWEAT : CASUAL;
    }
}
