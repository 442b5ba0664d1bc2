// Stands in for Minecraft 1.8.9 (WorldSettings) in the game stand-in; never shipped.
package unnamed;

/** World settings; only the game modes here. */
public class adp {

    public enum a { b, e }
}
