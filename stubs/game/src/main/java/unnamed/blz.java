// Stands in for Minecraft 1.8.9 (DynamicTexture) in the game stand-in; never shipped.
package unnamed;

/** A texture made from pixels in memory. */
public class blz {

    private final int[] data;

    public blz(int width, int height) { data = new int[width * height]; }

    public int[] e() { return data; }

    /**
     * Uploads nothing; the game sends the pixels to the GPU here.
     */
    public void d() {}
}
