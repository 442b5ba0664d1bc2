// Stands in for Minecraft 1.8.9 (ISound) in the game stand-in; never shipped.
package unnamed;

/** A sound to play. */
public interface bpj {

    /** How the volume falls off with distance. */
    enum a { a }

    jy a();
}
