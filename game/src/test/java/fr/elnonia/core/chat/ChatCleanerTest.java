/*
 * Checks that ChatCleaner.kindOf sorts raw chat lines, colour codes included, into the kinds of
 * noise it can hide. It returns null for lines the game itself needs.
 */
package fr.elnonia.core.chat;

import static fr.elnonia.core.chat.ChatCleaner.Kind.ANNOUNCEMENTS;
import static fr.elnonia.core.chat.ChatCleaner.Kind.LOBBY_JOINS;
import static fr.elnonia.core.chat.ChatCleaner.Kind.PURCHASES;
import static fr.elnonia.core.chat.ChatCleaner.Kind.QUESTS;
import static fr.elnonia.core.chat.ChatCleaner.Kind.REWARDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChatCleanerTest {

    @Test
    void eachKind() {
        assertEquals(LOBBY_JOINS, ChatCleaner.kindOf("\u00a7b[MVP\u00a7c+\u00a7b] Steve\u00a76 joined the lobby!"));
        // Both join styles count: the plain one and the one wrapped in arrows with a different
        // verb.
        assertEquals(LOBBY_JOINS, ChatCleaner.kindOf(" \u00a7b>\u00a7c>\u00a7a> \u00a76[MVP\u00a7c++\u00a76] Alex \u00a7fslid into the lobby! \u00a7a<\u00a7c<\u00a7b<"));
        assertEquals(REWARDS, ChatCleaner.kindOf("\u00a7b+25 Bed Wars Experience (Time Played)"));
        assertEquals(REWARDS, ChatCleaner.kindOf("\u00a76+8 coins! (Final Kill)"));
        assertEquals(PURCHASES, ChatCleaner.kindOf("\u00a7aYou purchased \u00a76Wool"));
        assertEquals(ANNOUNCEMENTS, ChatCleaner.kindOf("\u00a74[WATCHDOG ANNOUNCEMENT]"));
        // The weekly ban count is an announcement even without the bracketed header.
        assertEquals(ANNOUNCEMENTS, ChatCleaner.kindOf("\u00a7fStaff have banned an additional \u00a7c1,204 \u00a7fin the last 7 days."));
        assertEquals(QUESTS, ChatCleaner.kindOf("\u00a7aDaily Quest: \u00a76Bed Wars Winner \u00a7aCompleted!"));
        assertEquals(QUESTS, ChatCleaner.kindOf("\u00a7a>>  Achievement Unlocked: \u00a76Bed Wars: Grand Slam\u00a7a  <<"));
    }

    @Test
    void gameLinesStay() {
        // Another player's purchase stays, unlike a line starting with "You purchased".
        assertNull(ChatCleaner.kindOf("\u00a7aSteve purchased \u00a76Sharpened Swords"));
        // A player's chat message that happens to say "joined the lobby!" is chat, not a join.
        assertNull(ChatCleaner.kindOf("\u00a7b[MVP+] Steve\u00a7f: joined the lobby!"));
        // A join to the game, with its player count, is a game line and must stay.
        assertNull(ChatCleaner.kindOf("\u00a77Steve \u00a7ehas joined (\u00a7b5\u00a7e/\u00a7b8\u00a7e)!"));
    }
}
