/*
 * Builds a fixed six-player lobby and checks the three outputs of GameAlert: coloured chat lines
 * for the local player, one plain party-chat line, and the single sound to play. Each output is
 * filtered by an Include mask and shaped by a Style. It also checks that Style.cleanOrder turns a
 * saved part order into a full list with no gaps or repeats.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.alerts.GameAlert.Include;
import fr.elnonia.core.alerts.GameAlert.Part;
import fr.elnonia.core.alerts.GameAlert.Player;
import fr.elnonia.core.alerts.GameAlert.Sound;
import fr.elnonia.core.alerts.GameAlert.Style;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.format.StatColors;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.threat.ThreatLevel;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GameAlertTest {
    static final Include ALL = new Include(true, true, true, true, true, true);
    static final Style STYLE = new Style("TEAM", true, true, true, false, false, GameAlert.Style.DEFAULT_ORDER);

    /**
     * Each player fills one alert group: a high threat with star, rank and FKDR details, a nick
     * with star -1, a repeat shown as ×3, and a flagged cheater. Mate, built with the extra true,
     * counts as your party member. Calm, a MEDIUM player with count 2, must appear in no output.
     */
    static List<Player> lobby() {
        Player threat = new Player("Sweat", 412, 6.3, ThreatLevel.HIGH, false, 0).details('c', "MVP+", 2.1, 7);
        Player nick = new Player("Nicked", -1, 0, ThreatLevel.HIGH, true, 0);
        Player repeat = new Player("Sniper", 50, 0.5, ThreatLevel.LOW, false, 3);
        Player flagged = new Player("Hacker", 10, 0.4, ThreatLevel.LOW, false, 0);
        flagged.flagged("CHEATER", '4', "blatant fly");
        Player mate = new Player("Mate", 900, 9, ThreatLevel.EXTREME, false, 0, true);
        Player calm = new Player("Calm", 100, 1, ThreatLevel.MEDIUM, false, 2);
        return Arrays.asList(threat, nick, repeat, flagged, mate, calm);
    }

    @Test
    void localGroupsPlayersPerStyle() {
        List<String> stacked = GameAlert.local(lobby(), ALL,
                new Style("TEAM", true, true, true, false, false, null).stacked(true));
        // One line per entry: two threats (with your party member), a nick, a repeat, a flag, the summary.
        assertEquals(6, stacked.size());
        // Every stacked line carries the accent prefix. The expected first line is rebuilt from
        // StatColors, so it follows the palette rather than fixed codes.
        for (String line : stacked) assertTrue(line.startsWith(Accent.prefix()));
        assertEquals(Accent.prefix() + "§c⚠ §f" + I18n.t("alert.threats") + " " + StatColors.star(412) + " "
                + StatColors.rank("MVP+") + " §cSweat §7FKDR §" + StatColors.fkdr(6.3) + "6.30", stacked.get(0));
        assertTrue(stacked.get(1).contains("Mate"));
        assertTrue(stacked.get(2).contains("§fNicked") && stacked.get(3).contains("Sniper") && stacked.get(3).endsWith("§7×3"));
        assertTrue(stacked.get(4).contains("§4CHEATER §fHacker §7blatant fly"));
        assertEquals(Accent.prefix() + "§7" + I18n.t("alert.summary", 6, 2, 1), stacked.get(5));
        assertFalse(String.join("", stacked).contains("Calm"));

        // With only the first switch on and Mate left out, a single threats line remains. The part
        // order FKDR then NAME puts the stat before the name.
        List<String> inline = GameAlert.local(lobby(), new Include(true, false, false, false, false, false),
                new Style("THREAT", false, false, true, false, false, Arrays.asList(Part.FKDR, Part.NAME)));
        // Party members left out, one line per group, the parts in the saved order.
        assertEquals(List.of(Accent.prefix() + "§c⚠ §f" + I18n.t("alert.threats") + " §7FKDR §" + StatColors.fkdr(6.3) + "6.30 §cSweat"),
                inline);
        assertTrue(GameAlert.local(lobby(), new Include(false, false, false, true), STYLE).isEmpty());
    }

    @Test
    void partyIsOnePlainLine() {
        // The game caps chat at 100 characters and "/pc " takes 4, so the line must stay within
        // 96. The repeat, flag and summary entries that would overflow are dropped whole, which
        // leaves the nick entry last.
        String line = GameAlert.party(lobby(), ALL, STYLE);
        assertFalse(line.contains("§"));
        assertTrue(line.startsWith(I18n.t("alert.threats") + " [412✫] [MVP+] Sweat FKDR 6.30, [900✫] Mate"));
        // Whole entries only, none past the game's 100 characters with "/pc " in front.
        assertTrue(line.endsWith(" | " + I18n.t("alert.nicks") + " Nicked") && line.length() <= 96, line);
        assertEquals(I18n.t("alert.nicks") + " Nicked | " + I18n.t("alert.summary", 6, 2, 1),
                GameAlert.party(lobby(), new Include(false, true, false, true, false, true), STYLE));
        assertNull(GameAlert.party(lobby(), new Include(false, false, false, true), STYLE));
    }

    @Test
    void oneSoundByPriority() {
        // THREAT outranks NICK, which outranks REPEAT, and a mask whose groups carry no sound
        // gives null.
        assertEquals(Sound.THREAT, GameAlert.sound(lobby(), ALL));
        assertEquals(Sound.THREAT, GameAlert.sound(lobby(), new Include(false, false, false, false, true, false)));
        assertEquals(Sound.NICK, GameAlert.sound(lobby(), new Include(false, true, true, false)));
        assertEquals(Sound.REPEAT, GameAlert.sound(lobby(), new Include(false, false, true, false)));
        assertNull(GameAlert.sound(lobby(), new Include(false, false, false, true, false, true)));
    }

    @Test
    void cleanOrderKeepsEachPartOnce() {
        // cleanOrder drops the null and the second WS, keeps the saved order first and appends
        // every part not listed. A null order gives DEFAULT_ORDER.
        assertEquals(List.of(Part.WS, Part.NAME, Part.STAR, Part.RANK, Part.FKDR, Part.WLR),
                Style.cleanOrder(Arrays.asList(Part.WS, null, Part.NAME, Part.WS)));
        assertEquals(Style.DEFAULT_ORDER, Style.cleanOrder(null));
    }
}
