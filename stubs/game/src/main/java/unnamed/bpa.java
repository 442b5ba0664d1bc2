// Stands in for Minecraft 1.8.9 (PositionedSound) in the game stand-in; never shipped.
package unnamed;

/** A sound with its volume, pitch and fall-off. */
public abstract class bpa implements bpj {

    protected final jy a;
    protected float b = 1, c = 1;
    /**
     * Null until a subclass sets it; the game starts it as linear fall-off.
     */
    protected bpj.a i;

    protected bpa(jy sound) { a = sound; }

    @Override
    public jy a() { return a; }
}
