// Stands in for Minecraft 1.8.9 (ChatComponentStyle) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The parts and style every chat component shares. */
public abstract class es implements eu {

    protected final List<eu> a = new ArrayList<>();
    private ez b;

    public eu a(ez style) {
        b = style;
        return this;
    }

    @Override
    public ez b() {
        if (b == null) b = new ez();
        return b;
    }

    public eu a(eu sibling) {
        a.add(sibling);
        return this;
    }

    @Override
    public String c() {
        StringBuilder s = new StringBuilder(e());
        for (eu part : a) s.append(part.c());
        return s.toString();
    }

    @Override
    public String d() {
        // No style codes are written before each part, as the game writes them; only the reset
        // follows.
        StringBuilder s = new StringBuilder(e()).append("\u00a7r");
        for (eu part : a) s.append(part.d());
        return s.toString();
    }
}
