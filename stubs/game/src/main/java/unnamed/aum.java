// Stands in for Minecraft 1.8.9 (Score) in the game stand-in; never shipped.
package unnamed;

/** One line of an objective: a name and its points. */
public class aum {

    private final String player;
    public int points;

    public aum(String player, int points) {
        this.player = player;
        this.points = points;
    }

    public int c() { return points; }

    public String e() { return player; }
}
