// Stands in for Minecraft 1.8.9 (ResourceLocation) in the game stand-in; never shipped.
package unnamed;

/** A resource by domain and path, as "domain:path". */
public class jy {

    private final String domain, path;

    public jy(String location) {
        int c = location.indexOf(':');
        // An empty domain such as ":path" stays empty here, where the game uses minecraft and also
        // lowercases the domain.
        domain = c < 0 ? "minecraft" : location.substring(0, c);
        path = location.substring(c + 1);
    }

    public String a() { return path; }

    @Override
    public boolean equals(Object o) { return o instanceof jy && o.toString().equals(toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return domain + ":" + path; }
}
