// Stands in for Minecraft 1.8.9 (ScorePlayerTeam) in the game stand-in; never shipped.
package unnamed;

/** A scoreboard team: its members' names are drawn between its prefix and suffix. */
public class aul extends auq {

    private final String name;
    public String prefix = "", suffix = "";
    public a nameTags = a.a;

    public aul(String name) { this.name = name; }

    @Override
    public String b() { return name; }

    public String e() { return prefix; }

    public String f() { return suffix; }

    @Override
    public a i() { return nameTags; }

    /** A name as the team shows it: between the prefix and suffix. */
    public static String a(auq team, String name) {
        return team instanceof aul ? ((aul) team).prefix + name + ((aul) team).suffix : name;
    }
}
