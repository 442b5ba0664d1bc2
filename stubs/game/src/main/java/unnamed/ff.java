// Stands in for Minecraft 1.8.9 (Packet) in the game stand-in; never shipped.
package unnamed;

/** A packet between client and server. */
public interface ff {
}
