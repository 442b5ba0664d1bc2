/*
 * Checks that ChatEvent.parse turns one raw chat line into a typed event (join, quit, game start
 * or kill), with fields read from the text between colour codes. It returns null for anything
 * else, including chat messages that quote such phrases.
 */
package fr.elnonia.core.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatEventTest {

    @Test
    void joinQuitAndStart() {
        // The count is the first number in the brackets, 5 of 8, and the name keeps its digits and
        // underscore.
        ChatEvent.PlayerJoined j = assertInstanceOf(ChatEvent.PlayerJoined.class,
                ChatEvent.parse("\u00a77Steve_12 \u00a7ehas joined (\u00a7b5\u00a7e/\u00a7b8\u00a7e)!"));
        assertEquals("Steve_12", j.name);
        assertEquals(5, j.count);
        assertEquals("Alex", assertInstanceOf(ChatEvent.PlayerQuit.class,
                ChatEvent.parse("\u00a77Alex \u00a7ehas quit!")).name);
        // The start banner is recognised despite its leading spaces and formatting codes.
        assertInstanceOf(ChatEvent.GameStarted.class,
                ChatEvent.parse("     \u00a7e\u00a7lProtect your bed and destroy the enemy beds."));
    }

    @Test
    void killsAndFinalKills() {
        ChatEvent.Kill k = assertInstanceOf(ChatEvent.Kill.class,
                ChatEvent.parse("\u00a7cSteve \u00a77was killed by \u00a79Alex\u00a77."));
        assertEquals("Steve", k.victim);
        assertEquals("Alex", k.killer);
        assertFalse(k.finalKill);
        // A different death wording still gives the killer, and the trailing FINAL KILL! sets
        // finalKill.
        k = assertInstanceOf(ChatEvent.Kill.class, ChatEvent.parse(
                "\u00a7cSteve \u00a77was knocked into the void by \u00a79Alex\u00a77. \u00a7b\u00a7lFINAL KILL!"));
        assertEquals("Alex", k.killer);
        assertTrue(k.finalKill);
        // A death with no "by" part leaves killer null.
        k = assertInstanceOf(ChatEvent.Kill.class, ChatEvent.parse("\u00a7cSteve \u00a77fell into the void."));
        assertNull(k.killer);
        assertFalse(k.finalKill);
        // Text without any colour codes parses the same way.
        k = assertInstanceOf(ChatEvent.Kill.class, ChatEvent.parse("Steve slipped off the map. FINAL KILL!"));
        assertNull(k.killer);
        assertTrue(k.finalKill);
    }

    @Test
    void notAKill() {
        // A disconnect line is not a death.
        assertNull(ChatEvent.parse("\u00a77Steve disconnected."));
        // A player typing a kill phrase in chat must not count as a kill.
        assertNull(ChatEvent.parse("\u00a7b[MVP\u00a7c+\u00a7b] Steve\u00a7f: I was killed by Alex."));
        // A bed destruction line also reads "destroyed by" but is not a kill.
        assertNull(ChatEvent.parse("\u00a7f\u00a7lBED DESTRUCTION > \u00a7cRed Bed \u00a77was destroyed by \u00a79Alex\u00a77!"));
        // A lobby join is not a game join.
        assertNull(ChatEvent.parse("Steve has joined the lobby!"));
    }
}
