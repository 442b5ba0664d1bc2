// Stands in for Minecraft 1.8.9 (ChatComponentText) in the game stand-in; never shipped.
package unnamed;

/** Chat text as given. */
public class fa extends es {

    private final String b;

    public fa(String text) { b = text; }

    @Override
    public String e() { return b; }
}
