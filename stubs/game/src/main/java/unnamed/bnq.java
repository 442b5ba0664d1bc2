// Stands in for Minecraft 1.8.9 (I18n) in the game stand-in; never shipped.
package unnamed;

/** Client translations. No language files here, so a key reads as itself, as a missing key does. */
public class bnq {

    /**
     * Args are ignored; the game formats them into the translated text.
     */
    public static String a(String key, Object... args) { return key; }
}
