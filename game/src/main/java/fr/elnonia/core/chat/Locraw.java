/*
 * Reads the server's /locraw reply out of a chat line with Gson and maps its game type to a
 * GameMode. parse makes a cheap shape check before handing the line to Gson, so ordinary chat
 * never reaches the parser, and it keeps the exact text for toString.
 */
package fr.elnonia.core.chat;

import fr.elnonia.core.stats.GameMode;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonParseException;

/**
 * The server's answer to /locraw, one JSON chat line:
 * {"server":"mini93A","gametype":"BEDWARS","mode":"BEDWARS_EIGHT_ONE","map":"Aquarium"}.
 * Lobbies and limbo leave out the mode.
 */
public final class Locraw {
    private static final Gson GSON = new Gson();

    public String server;
    public String gametype = "";
    /**
     * Stays "" when the key is absent, as in lobbies, since Gson builds the object through the
     * no-arg constructor and sets only the keys it finds.
     */
    public String mode = "";
    /**
     * transient keeps Gson from filling it; parse sets it after reading.
     */
    private transient String raw;

    /** The answer in a chat line (codes allowed), or null when the line is none. */
    public static Locraw parse(String line) {
        String t = ChatText.strip(line).trim();
        // A reply starts with "{" and names "server"; anything else is no answer.
        if (!t.startsWith("{") || !t.contains("\"server\"")) return null;
        try {
            Locraw where = GSON.fromJson(t, Locraw.class);
            where.raw = t;
            return where;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The game the answer names; null for any other. */
    public GameMode game() {
        // Bridge lives under Duels, so the mode picks it out before the plain gametype match:
        // gametype DUELS with mode DUELS_BRIDGE_DUEL gives BRIDGE.
        if ("DUELS".equals(gametype) && mode.contains("BRIDGE")) return GameMode.BRIDGE;
        for (GameMode g : GameMode.values()) {
            // Exact, case-sensitive match of a constant's name to the gametype, such as "BEDWARS".
            if (g.name().equals(gametype)) return g;
        }
        return null;
    }

    /** The answer as the server sent it. */
    @Override
    public String toString() {
        return raw;
    }
}
