// Stands in for Minecraft 1.8.9 (GuiPlayerTabOverlay) in the game stand-in; never shipped.
package unnamed;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.List;

/** The tab list: header, players in columns of up to 20, footer. */
public class awh {

    /** Spectators last, then by team name, then by player name. */
    private static final Ordering<bdc> a = Ordering.from((x, y) -> ComparisonChain.start()
            .compareTrueFirst(x.b() != adp.a.e, y.b() != adp.a.e)
            .compare(team(x), team(y))
            .compare(x.a().getName(), y.a().getName())
            .result());

    private final ave mc;
    // Footer before header, as the game declares them; the mod finds the header as the second.
    public eu footer;
    public eu header;

    public awh(ave mc, avo gui) { this.mc = mc; }

    private static String team(bdc p) { return p.i() == null ? "" : p.i().b(); }

    public void a(int width, auo board, auk objective) {
        avn font = mc.k;
        List<bdc> players = a.sortedCopy(mc.h.a.d());
        int y = 10;
        if (header != null) y = centred(font, header, width, y);
        int n = Math.min(players.size(), 80), rows = n, cols = 1;
        while (rows > 20) rows = (n + ++cols - 1) / cols;
        for (int i = 0; i < n; i++) {
            bdc p = players.get(i);
            // The objective is ignored here; Minecraft draws each player's score for it, and ping
            // bars beside the names.
            font.a(p.k() != null ? p.k().d() : aul.a(p.i(), p.a().getName()),
                    width / 2f - cols * 50 + i / rows * 100, y + i % rows * 9, -1);
        }
        if (footer != null) centred(font, footer, width, y + rows * 9 + 1);
    }

    private static int centred(avn font, eu text, int width, int y) {
        for (String line : font.c(text.d(), width - 50)) {
            font.a(line, (width - font.a(line)) / 2f, y, -1);
            y += font.a;
        }
        return y + 1;
    }
}
