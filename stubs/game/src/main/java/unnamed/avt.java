// Stands in for Minecraft 1.8.9 (GuiNewChat) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The chat: it records every line it prints. */
public class avt {

    /** The lines printed, as drawn (with codes), oldest first. */
    public final List<String> printed = new ArrayList<>();

    public void a(eu line) { a(line, 0); }

    /** Prints a line; the game gives a non-zero id to a line a later one replaces. */
    public void a(eu line, int id) { printed.add(line.d()); }
}
