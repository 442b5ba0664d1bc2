// Stands in for Minecraft 1.8.9 (EnumChatFormatting) in the game stand-in; never shipped.
package unnamed;

/** The chat formatting codes. */
public enum a {
    /**
     * No formatting constants, unlike the game's enum.
     */
    ;

    /** The text without its section-sign codes. */
    public static String a(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "");
    }
}
