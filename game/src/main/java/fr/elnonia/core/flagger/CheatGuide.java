/*
 * Builds text keys for a check by joining a fixed prefix to its constant name, such as
 * cheats.what.REACH for REACH.
 */
package fr.elnonia.core.flagger;

/** The guide to a flagger check: text keys for what the cheat does and how to spot it yourself. */
public final class CheatGuide {
    private final String check;

    private CheatGuide(String check) {
        this.check = check;
    }

    public static CheatGuide of(Flagger.Check check) {
        // Only the name is kept, so the keys follow the enum constant's spelling.
        return new CheatGuide(check.name());
    }

    /** "cheats.what.CHECK" */
    public String whatKey() {
        return "cheats.what." + check;
    }

    /** "cheats.spot.CHECK" */
    public String spotKey() {
        return "cheats.spot." + check;
    }
}
