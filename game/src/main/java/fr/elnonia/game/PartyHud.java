/*
 * Builds one text line per player marked as self or party member, with star and FKDR from the
 * stats repository, headed by a title that carries the average FKDR of players with known stats.
 * draw() renders the panel only when it is enabled, the player is in Bedwars and there are at
 * least two player rows. drawDemo renders the same way but falls back to sample rows. width,
 * height and position are measured with the same font and scale that drawAt uses, so the
 * calibration bounds match the drawn panel.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.avn;
import unnamed.bfl;

/**
 * The party panel: you and your party members as rows with star and FKDR
 * from the fetched stats, shown in Bedwars only.
 */
final class PartyHud {

    private static final int PAD  = 4;
    private static final int LINE = 10;

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final StatsRepository stats;

    PartyHud(LookoutConfig config, LobbyReader lobby, StatsRepository stats) {
        this.config = config;
        this.lobby = lobby;
        this.stats = stats;
    }

    void draw(int screenW, int screenH) {
        // The panel needs both the config switch and a Bedwars lobby.
        if (!config.partyPanel || !lobby.inBedwars()) return;
        List<String> lines = lines();
        if (lines.size() < 3) return; // title plus at least two players

        int[] at = position(screenW, screenH, lines);
        drawAt(at[0], at[1], lines);
    }

    int[] drawDemo(int screenW, int screenH) {
        List<String> lines = lines();
        // With too few real rows the card shows samples; their average title of 1.55 is the mean
        // of 0.89 and 2.21.
        if (lines.size() < 3) {
            lines = new ArrayList<String>();
            lines.add(title(1.55));
            lines.add(row(390, "Stonebrook", 0.89));
            lines.add(row(512, "Teammate", 2.21));
        }
        int[] at = position(screenW, screenH, lines);
        drawAt(at[0], at[1], lines);
        return new int[]{at[0], at[1], width(lines), height(lines)};
    }

    private List<String> lines() {
        List<String> rows = new ArrayList<String>();
        double sum = 0;
        int known = 0;
        for (LobbyPlayer p : lobby.players()) {
            // Other lobby players are skipped; only the player and party members get rows.
            if (!p.self && !p.partyMember) continue;
            PlayerResult r = stats.result(p.uuid);
            // Missing or failed stats become -1 sentinels, which row() renders as a grey "?".
            BedwarsStats s = (r != null && r.isOk()) ? r.stats : null;
            rows.add(row(s == null ? -1 : s.star, p.name, s == null ? -1 : s.fkdr));
            // Only players with stats count toward the average, so unknown players do not drag it
            // toward zero.
            if (s != null) { sum += s.fkdr; known++; }
        }
        List<String> out = new ArrayList<String>();
        // With no known stats the average is -1, and the title is shown without one.
        out.add(title(known == 0 ? -1 : sum / known));
        out.addAll(rows);
        return out;
    }

    private static String title(double avg) {
        return "§f§l" + I18n.t("party.panel_title")
                + (avg < 0 ? "" : " §7" + I18n.t("party.avg") + " §" + StatColors.fkdr(avg)
                + String.format(Locale.ROOT, "%.2f", avg));
    }

    private static String row(int star, String name, double fkdr) {
        // Negative star or FKDR values mean unknown.
        String st = star < 0 ? "§8?" : "§7" + star + "✫";
        String fk = fkdr < 0 ? "§8?" : "§" + StatColors.fkdr(fkdr) + String.format(Locale.ROOT, "%.2f", fkdr);
        return st + " §f" + name + " §7FKDR " + fk;
    }

    private void drawAt(int x, int y, List<String> lines) {
        avn font = CleanFont.of("party");
        float scale = config.partyScale / 100f;
        bfl.E();
        bfl.b(x, y, 0.0F);
        bfl.a(scale, scale, 1f);
        // Sizes are in unscaled units because the matrix above applies partyScale; three lines
        // give 3*10 + 8 - 2 = 36.
        Draw.panel(baseWidth(font, lines), lines.size() * LINE + PAD * 2 - 2, config.hudCornerRadius, config.theme().tint, config.bg("party"));
        for (int i = 0; i < lines.size(); i++) {
            Draw.hud(font, lines.get(i), PAD, PAD + i * LINE, -1, config.textShadow);
        }
        bfl.F();
    }

    private static int baseWidth(avn font, List<String> lines) {
        int w = 0;
        // The panel is as wide as its longest line plus padding on both sides.
        for (String l : lines) w = Math.max(w, font.a(l));
        return w + PAD * 2;
    }

    int width(List<String> lines) {
        // Same measurement as drawAt, converted to screen pixels by the percentage scale.
        return Math.round(baseWidth(CleanFont.of("party"), lines) * config.partyScale / 100f);
    }

    int height(List<String> lines) {
        return Math.round((lines.size() * LINE + PAD * 2 - 2) * config.partyScale / 100f);
    }

    int[] position(int screenW, int screenH, List<String> lines) {
        int w = width(lines);
        int h = height(lines);
        // A negative partyX means the default: right-aligned with a 4-pixel margin; otherwise it
        // is clamped so the scaled panel fits.
        int x = config.partyX < 0 ? screenW - w - PAD : Math.min(config.partyX, screenW - w);
        // The default vertical position is one third of the way down the screen; a stored y is
        // clamped so the bottom edge stays visible.
        int y = config.partyY < 0 ? screenH / 3 : Math.min(config.partyY, screenH - h);
        return new int[]{Math.max(0, x), Math.max(0, y)};
    }
}
