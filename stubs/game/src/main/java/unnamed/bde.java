// Stands in for Minecraft 1.8.9 (ServerData) in the game stand-in; never shipped.
package unnamed;

/** The server joined: its name and address. */
public class bde {

    public String b;

    /**
     * The name is dropped here; Minecraft's keeps it.
     */
    public bde(String name, String address) { b = address; }
}
