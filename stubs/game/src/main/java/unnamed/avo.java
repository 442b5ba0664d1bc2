// Stands in for Minecraft 1.8.9 (GuiIngame) in the game stand-in; never shipped.
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The in-game overlay: chat, tab list and sidebar. */
public class avo {

    private final ave mc;
    private final avt chat = new avt();
    private final awh tab;

    public avo(ave mc) {
        this.mc = mc;
        tab = new awh(mc, this);
    }

    public avt d() { return chat; }

    public awh h() { return tab; }

    /** Draws the overlay: the sidebar, and the tab list while its key is held. */
    public void a(float partialTicks) {
        avr res = new avr(mc);
        auo board = mc.f.Z();
        // Minecraft first tries the sidebar slot for the player's team colour; this stub reads
        // slot 1 only.
        if (board.a(1) != null) sidebar(board, board.a(1), res);
        if (mc.t.al.d()) tab.a(res.a(), board, board.a(0));
    }

    /** The sidebar: its title, then its names from the highest score down. */
    private void sidebar(auo board, auk objective, avr res) {
        List<aum> scores = new ArrayList<>(board.i(objective));
        Collections.reverse(scores);
        avn font = mc.k;
        int y = res.b() / 2 - scores.size() * font.a / 2;
        font.a(objective.d(), res.a() - 3 - font.a(objective.d()), y - font.a, 553648127, false);
        for (aum score : scores.subList(0, Math.min(15, scores.size()))) {
            font.a(aul.a(board.h(score.e()), score.e()), res.a() - 100, y, 553648127, false);
            y += font.a;
        }
    }
}
