// Stands in for Minecraft 1.8.9 (ChatComponentTranslation) in the game stand-in; never shipped.
package unnamed;

/** Chat text given by a translation key. */
public class fb extends es {

    private final String d;

    /**
     * Args are dropped; the game fills them into the translated text.
     */
    public fb(String key, Object... args) { d = key; }

    public String i() { return d; }

    @Override
    public String e() { return bnq.a(d); }
}
