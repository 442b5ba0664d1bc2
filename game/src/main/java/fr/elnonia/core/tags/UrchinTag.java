/*
 * Turns an Urchin tag's raw type into a kind and a level, and picks the strongest of a player's
 * tags. The order of Level is the ranking: a lower ordinal is a stronger level, and strongestTag
 * compares on that. Kind.of matches the type against the constant names without regard to case,
 * and any type it does not know falls to INFO.
 */
package fr.elnonia.core.tags;

import java.util.List;

/** One Urchin tag on a player: its type ("sniper", "blatant_cheater", ...), the reason given and when it was added. */
public final class UrchinTag {

    /** How bad a tag is, the strongest first. */
    public enum Level {
        /**
         * The order of the constants is the ranking: CONFIRMED has ordinal 0 and INFO is the
         * weakest, so adding a level means putting it in its place.
         */
        CONFIRMED('4'), CHEATER_REPORT('c'), SNIPER('6'), CAUTION('e'), INFO('7');

        /** Minecraft formatting colour code. */
        public final char colorCode;

        Level(char colorCode) {
            this.colorCode = colorCode;
        }
    }

    /** The tag types Urchin gives, each with its level; INFO stands for any other. */
    public enum Kind {
        CONFIRMED_CHEATER(Level.CONFIRMED, "Confirmed Cheater"),
        BLATANT_CHEATER(Level.CHEATER_REPORT, "Blatant Cheater"),
        CLOSET_CHEATER(Level.CHEATER_REPORT, "Closet Cheater"),
        SNIPER(Level.SNIPER, "Sniper"),
        POSSIBLE_SNIPER(Level.SNIPER, "Possible Sniper"),
        LEGIT_SNIPER(Level.SNIPER, "Legit Sniper"),
        CAUTION(Level.CAUTION, "Caution"),
        ACCOUNT(Level.CAUTION, "Account"),
        INFO(Level.INFO, "Info");

        public final Level level;
        public final char colorCode;
        private final String label;

        Kind(Level level, String label) {
            this.level = level;
            // The colour is copied from the level, so a kind always shows in its level's colour.
            this.colorCode = level.colorCode;
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Matches constant names without regard to case, so "blatant_cheater" gives
         * BLATANT_CHEATER; a null or unknown type gives INFO, since equalsIgnoreCase(null) is
         * false.
         */
        static Kind of(String type) {
            for (Kind k : values()) {
                if (k.name().equalsIgnoreCase(type)) return k;
            }
            return INFO;
        }
    }

    public final String type;
    public final String reason;
    /** Epoch milliseconds, 0 when unknown. */
    public final long addedOn;
    public final Kind kind;
    public final Level level;

    public UrchinTag(String type, String reason, long addedOn) {
        this.type = type;
        this.reason = reason;
        this.addedOn = addedOn;
        this.kind = Kind.of(type);
        this.level = kind.level;
    }

    /** The strongest level among the tags, null for none. */
    public static Level strongest(List<UrchinTag> tags) {
        UrchinTag t = strongestTag(tags);
        return t == null ? null : t.level;
    }

    /** The first tag of the strongest level, null for none. */
    public static UrchinTag strongestTag(List<UrchinTag> tags) {
        UrchinTag best = null;
        for (UrchinTag t : tags) {
            // Only a strictly lower ordinal replaces the best, so among tags of equal level the
            // first one wins; an empty list returns null.
            if (best == null || t.level.ordinal() < best.level.ordinal()) best = t;
        }
        return best;
    }
}
