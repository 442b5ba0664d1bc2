/*
 * An immutable value for one lobby entry, built by the code that reads the tab list or a replay
 * and read by the rest of the lobby code. All fields are final and set once by the constructors.
 */
package fr.elnonia.core.lobby;

import java.util.UUID;

/** One player of the lobby as read from the tab list (or a replay's world). */
public final class LobbyPlayer {
    public final UUID uuid;
    public final String name;
    /** The team's colour code, 'f' when on no team. */
    public final char teamColor;
    /** The team prefix as shown, with its codes. */
    public final String prefix;
    /**
     * Milliseconds; no range is checked here.
     */
    public final int pingMs;
    public final boolean self;
    /** On your team or in your party. */
    public final boolean partyMember;
    /** Health points, -1 when unknown. */
    public final int health;
    /** Watching rather than playing. */
    public final boolean spectator;

    public LobbyPlayer(UUID uuid, String name, char teamColor, String prefix, int pingMs, boolean self,
                       boolean partyMember, int health) {
        // Players built without the spectator flag count as playing.
        this(uuid, name, teamColor, prefix, pingMs, self, partyMember, health, false);
    }

    public LobbyPlayer(UUID uuid, String name, char teamColor, String prefix, int pingMs, boolean self,
                       boolean partyMember, int health, boolean spectator) {
        this.uuid = uuid;
        this.name = name;
        this.teamColor = teamColor;
        this.prefix = prefix;
        this.pingMs = pingMs;
        this.self = self;
        this.partyMember = partyMember;
        this.health = health;
        this.spectator = spectator;
    }
}
