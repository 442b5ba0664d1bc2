/*
 * Two helpers on raw text: removing section-sign formatting codes, and checking whether a string
 * has the shape of an account name.
 */
package fr.elnonia.core.chat;

import java.util.regex.Pattern;

/** Plain text out of chat, tab and sidebar strings. */
public final class ChatText {
    /**
     * Only § followed by a digit, a-f, k-o or r is removed, in either case; a § before any other
     * character stays.
     */
    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private ChatText() {
    }

    /** The text without its § formatting codes. */
    public static String strip(String text) {
        return CODES.matcher(text).replaceAll("");
    }

    /** Whether the text can be a Minecraft account name: 1 to 16 letters, digits or underscores. */
    public static boolean isPlayerName(String text) {
        // null gives false; matches needs the whole text, so "Steve!" or a 17-character name
        // fails.
        return text != null && PLAYER_NAME.matcher(text).matches();
    }
}
