/*
 * Gson fills this plain data holder from the stats JSON. It has no logic. The table reads its
 * public fields directly and takes Sky Wars, Duels and Bridge numbers from the nested mode
 * objects.
 */
package fr.elnonia.core.stats;

/**
 * A player's Hypixel stats as the {@code stats} object of an ok {@link PlayerResult}: Bed Wars at
 * the top level, with the other modes the table has columns for nested. Read with Gson; the field
 * names are the JSON names.
 *
 * <pre>
 * {"name": "Steve", "rank": "MVP+", "star": 312, "networkLevel": 55.6,
 *  "fkdr": 3.2, "wlr": 1.6, "kdr": 1.44, "bblr": 2.1,
 *  "finalKills": 2880, "finalDeaths": 900, "wins": 1120, "losses": 700,
 *  "kills": 6720, "bedsBroken": 1470, "winstreak": 5,
 *  "skywars": { ...{@link ModeStats}... }, "duels": { ... }, "bridge": { ... }}
 * </pre>
 * <p>{@code rank} is the display rank (VIP, VIP+, MVP, MVP+, MVP++, ...), null or absent for none;
 * {@code winstreak} is null or absent when the player hides it; a mode the player never played
 * may be absent.</p>
 */
public final class BedwarsStats {

    /** The player's name as spelled by Hypixel. */
    public String name;
    public String rank;
    public int star;
    public double networkLevel;
    public double fkdr;
    public double wlr;
    public double kdr;
    public double bblr;
    public int finalKills;
    public int finalDeaths;
    public int wins;
    public int losses;
    public int kills;
    public int bedsBroken;
    /**
     * Boxed so a hidden winstreak stays null rather than reading as 0, which the WS column shows
     * as "?".
     */
    public Integer winstreak;
    /**
     * Null when the mode is absent from the JSON; the table then shows its empty marker for that
     * mode's columns.
     */
    public ModeStats skywars;
    public ModeStats duels;
    public ModeStats bridge;
}
