// Stands in for Minecraft 1.8.9 (ChatAllowedCharacters) in the game stand-in; never shipped.
package unnamed;

/** Which characters chat and text fields accept. */
public class f {

    public static boolean a(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    public static String a(String text) {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray()) if (a(c)) s.append(c);
        return s.toString();
    }
}
