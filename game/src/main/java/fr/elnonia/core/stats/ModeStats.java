/*
 * Gson-filled stats for one mode other than Bed Wars. The table reads wins, ratios and streaks
 * from here instead of the Bed Wars fields. star, goals, title and titles come only in the modes
 * that send them and keep Gson's defaults, 0 or null, elsewhere.
 */
package fr.elnonia.core.stats;

import java.util.Map;

/**
 * One other mode's stats inside {@link BedwarsStats} ({@code skywars}, {@code duels},
 * {@code bridge}). Read with Gson; the field names are the JSON names.
 *
 * <pre>
 * {"wins": 1440, "losses": 900, "wlr": 1.6, "kills": 2560, "deaths": 1000, "kdr": 2.56,
 *  "winstreak": 4,
 *  "star": 7,                                          (skywars only)
 *  "goals": 1120, "title": {"tier": "iron", "level": 3},   (bridge only)
 *  "titles": {"all_modes": {"tier": "iron", "level": 3},
 *             "classic": {"tier": "gold", "level": 1}}}  (duels only)
 * </pre>
 * <p>{@code winstreak} is null or absent when hidden. The keys of {@code titles} are
 * {@code all_modes} and the Duels kinds as {@link GameMode#duelKind} reads them off the sidebar
 * (classic, uhc, sumo, op, ...). See {@link DuelTitle}.</p>
 */
public final class ModeStats {

    public int wins;
    public int losses;
    public double wlr;
    public int kills;
    public int deaths;
    public double kdr;
    /**
     * Boxed so a hidden winstreak is null rather than 0.
     */
    public Integer winstreak;
    public int star;
    public int goals;
    public DuelTitle title;
    public Map<String, DuelTitle> titles;
}
