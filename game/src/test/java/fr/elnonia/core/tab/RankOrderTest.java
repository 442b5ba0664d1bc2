/*
 * Checks the RankOrder helpers that read a team prefix and place a rank decoration in front of a
 * player name. teamLetter and isTeamPrefix tell a bold team-letter prefix from a rank bracket or a
 * bare colour. decorate adds the rank only when the prefix is a team letter or nothing, and
 * splitDecoration takes the finished text apart again.
 */
package fr.elnonia.core.tab;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RankOrderTest {

    @Test
    void teamPrefixes() {
        assertEquals('R', RankOrder.teamLetter("§c§lR §c"));
        assertEquals('G', RankOrder.teamLetter("§a§lG §a§7MVP §a"));
        // A prefix with no trailing colour still yields its letter.
        assertEquals('W', RankOrder.teamLetter("§f§lW"));
        assertTrue(RankOrder.isTeamPrefix("§9§lB §9"));
        // A rank bracket or a bare colour code is not a team prefix, and null is refused without
        // throwing.
        assertFalse(RankOrder.isTeamPrefix("§b[MVP§c+§b] "));
        assertFalse(RankOrder.isTeamPrefix("§7"));
        assertFalse(RankOrder.isTeamPrefix(null));
    }

    @Test
    void decorationThenName() {
        // The rank joins a prefix that shows only the team letter, or none.
        assertEquals("§c§lR §b[MVP§c+§b] §cSteve", RankOrder.decorate("§c§lR §c", "MVP+", 'c', "Steve"));
        assertEquals("§a[VIP] §fAlex", RankOrder.decorate("§7", "VIP", 'f', "Alex"));
        // A prefix that already holds a rank is kept as it is, so the looked-up MVP+ is ignored.
        assertEquals("§b[MVP] §fAlex", RankOrder.decorate("§b[MVP] ", "MVP+", 'f', "Alex"));
        assertEquals("§c§lR §cSteve", RankOrder.decorate("§c§lR §c", null, 'c', "Steve"));
        assertArrayEquals(new String[] {"§c§lR §b[MVP§c+§b]", "§cSteve"},
                RankOrder.splitDecoration("§c§lR §b[MVP§c+§b] §cSteve"));
        // With no decoration the first part is empty and the whole text is the name.
        assertArrayEquals(new String[] {"", "§fAlex"}, RankOrder.splitDecoration("§fAlex"));
    }
}
