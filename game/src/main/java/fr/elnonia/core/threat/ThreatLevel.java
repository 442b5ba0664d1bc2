/*
 * Lists threat levels in rising order; ThreatScorer steps up by ordinal, so LOW to EXTREME must
 * stay in order with UNKNOWN after them.
 */
package fr.elnonia.core.threat;

/** How dangerous a player looks, lowest first; UNKNOWN when nothing is known. */
public enum ThreatLevel {
    LOW('a'), MEDIUM('e'), HIGH('c'), EXTREME('4'), UNKNOWN('7');

    /** The chat colour code the level is shown in. */
    public final char colorCode;

    ThreatLevel(char colorCode) {
        this.colorCode = colorCode;
    }
}
