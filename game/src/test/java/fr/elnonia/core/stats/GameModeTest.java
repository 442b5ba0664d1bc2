/*
 * Checks reading the game mode from the sidebar title and lines, turning a duel's kind into a
 * title key, and which server addresses count as ranked.
 */
package fr.elnonia.core.stats;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameModeTest {

    @Test
    void modeFromSidebar() {
        List<String> none = Collections.emptyList();
        assertEquals(GameMode.BEDWARS, GameMode.fromSidebar("BED WARS", none));
        assertEquals(GameMode.RANKED, GameMode.fromSidebar("Ranked Bedwars", none));
        assertEquals(GameMode.SKYWARS, GameMode.fromSidebar("SKYWARS", none));
        // For DUELS the Mode line decides. A Bridge duel becomes BRIDGE, and other duels stay
        // DUELS.
        assertEquals(GameMode.DUELS, GameMode.fromSidebar("DUELS", Arrays.asList("Opponent: Steve", "Mode: Classic Duel")));
        assertEquals(GameMode.BRIDGE, GameMode.fromSidebar("DUELS", Arrays.asList("Mode: Bridge Duel")));
        // An unknown title gives null.
        assertNull(GameMode.fromSidebar("HYPIXEL", none));
        // Both Bed Wars modes use Bed Wars stats, and SkyWars does not.
        assertTrue(GameMode.BEDWARS.bedwarsStats());
        assertTrue(GameMode.RANKED.bedwarsStats());
        assertFalse(GameMode.SKYWARS.bedwarsStats());
    }

    @Test
    void duelKindIsATitleKey() {
        // The Mode line is found despite a leading space. The text is lowercased, spaces become
        // underscores and a trailing Duel is dropped. A list with no Mode line gives null.
        assertEquals("classic", GameMode.duelKind(Arrays.asList("Map: Arena", " Mode: Classic Duel")));
        assertEquals("no_debuff", GameMode.duelKind(Arrays.asList("Mode: No Debuff")));
        assertNull(GameMode.duelKind(Arrays.asList("Map: Arena")));
    }

    @Test
    void rankedServerFromAddress() {
        // Host matching ignores case and any :port suffix, and null is not ranked.
        assertTrue(GameMode.rankedServer("play.CompMC.net"));
        assertTrue(GameMode.rankedServer("eu.rankedbw.net:25565"));
        assertFalse(GameMode.rankedServer("mc.hypixel.net"));
        assertFalse(GameMode.rankedServer(null));
    }
}
