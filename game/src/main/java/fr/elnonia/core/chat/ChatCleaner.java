/*
 * Classifies a chat line into one of the noise kinds, each a case-insensitive regex. kindOf strips
 * codes and trims the line, then tries the kinds in declaration order and returns the first whose
 * pattern matches the whole line. The caller decides from its settings whether that kind is
 * hidden.
 */
package fr.elnonia.core.chat;

import java.util.regex.Pattern;

/** Sorts the Hypixel chat noise into the kinds the cleaner settings can hide. */
public final class ChatCleaner {

    /** One kind of noise, each behind its own clean* setting. */
    public enum Kind {
        /** "[MVP+] Steve joined the lobby!", ">>> [MVP++] Steve slid into the lobby! <<<" */
        LOBBY_JOINS("^(?:>>> )?\\[[A-Z+]+\\] \\w{1,16} [a-z ]+ the lobby!(?: <<<)?$"),
        /** "+25 Bed Wars Experience (Time Played)", "+8 coins! (Final Kill)", "+1 Karma!" */
        REWARDS("^\\+[\\d,]+ (?:coins|tokens|karma|bed wars experience|experience)\\b.*$"),
        /** "You purchased Wool": your own shop buys; team upgrades stay. */
        PURCHASES("^you purchased .+$"),
        /** The Watchdog report and the Mystery Box finds. */
        ANNOUNCEMENTS("^(?:\\[watchdog announcement\\]|watchdog has banned .+|staff have banned .+"
                + "|blacklisted modifications are a bannable offense!|.+ found an? .*mystery box!)$"),
        /** "Daily Quest: Bed Wars Winner Completed!", ">>  Achievement Unlocked: Bed Wars: Grand Slam  <<" */
        QUESTS("^(?:(?:daily|weekly) quest: .+ completed!|>> +achievement unlocked: .+ <<)$");

        private final Pattern pattern;

        Kind(String regex) {
            // Compiled once per kind with CASE_INSENSITIVE, so the lower-case patterns also match
            // "Wool" or "Bed Wars Experience" as the server writes them.
            this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }
    }

    private ChatCleaner() {
    }

    /** The kind of noise the line is (codes allowed), or null when it is none. */
    public static Kind kindOf(String line) {
        String t = ChatText.strip(line).trim();
        for (Kind k : Kind.values()) {
            // The first kind to match wins, so the order of the constants decides a line two
            // patterns could both match.
            if (k.pattern.matcher(t).matches()) return k;
        }
        // Ordinary chat, and any line no pattern covers, is left alone.
        return null;
    }
}
