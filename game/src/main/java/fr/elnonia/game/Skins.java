package fr.elnonia.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ave;
import unnamed.bdc;
import unnamed.bet;
import unnamed.bmz;
import unnamed.jy;

/**
 * Skins for the overlay rows: a player's own skin when they are in the world or the
 * tab list, else a texture from the disk cache or a Mojang session-server lookup,
 * else a default skin. The disk cache maps {@code name → texture url} and is
 * re-verified once an entry is older than {@link #DISK_FRESH_MS}.
 */
final class Skins {

    private Skins() {}

    // Background workers for the lookups and the cache writes.
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(6, r -> {
        // Daemon threads, so pending lookups or cache writes never keep the process from exiting.
        Thread t = new Thread(r, "Lookout-Skins"); t.setDaemon(true); return t;
    });

    // Disk cache: lowercase name → {textureUrl, fetched epoch millis}. A hit re-downloads the
    // texture but skips asking the session server which texture the player has.
    private static final Map<String, String[]> DISK = new ConcurrentHashMap<String, String[]>();
    private static volatile File diskFile;
    /**
     * 3 days: 3 * 24 * 3600 * 1000 = 259,200,000 ms.
     */
    private static final long DISK_FRESH_MS = 3L * 24 * 3600 * 1000; // re-verify after this
    private static volatile boolean diskDirty;

    /** The name→UUID service; null until installed (lookups then simply don't resolve). */
    private static volatile MojangNames mojang;
    static void use(MojangNames m) { Skins.mojang = m; }

    static void useDisk(File file) {
        diskFile = file;
        // A missing file or a read or parse failure leaves the in-memory cache unchanged.
        try {
            if (!file.isFile()) return;
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Map<String, String[]> read = new Gson().fromJson(json,
                new TypeToken<Map<String, String[]>>() {}.getType());
            // Keys are stored as read, but of() and fetch() only use lowercase names.
            if (read != null) for (Map.Entry<String, String[]> e : read.entrySet()) {
                // Skip malformed entries — a null/short entry would fail on every read of the name.
                if (e.getValue() != null && e.getValue().length == 2 && e.getValue()[0] != null
                        // Vet the texture host: a tampered cache file must not make the client
                        // fetch an arbitrary URL.
                        && e.getValue()[0].startsWith("http://textures.minecraft.net/")) DISK.put(e.getKey(), e.getValue());
            }
        } catch (Exception ignored) { }
    }

    static void saveDisk() {
        final File file = diskFile;
        if (!diskDirty || file == null) return;
        // The flag is cleared before the copy is taken, so entries added meanwhile mark the cache
        // dirty again. A failed write is not retried until the next change. One write at a time,
        // each copying the cache as it is then, so a later write never holds older entries.
        diskDirty = false;
        WORKERS.execute(() -> {
            synchronized (DISK) {
                try {
                    final Map<String, String[]> copy = new HashMap<String, String[]>(DISK);
                    Files.write(file.toPath(), new Gson().toJson(copy).getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            }
        });
    }

    /** A skin for the row: the player's own, a loaded or cached texture, or a default one. */
    static jy of(String name, UUID uuid, boolean nicked) {
        if (name == null) return bmz.a();
        ave mc = ave.A();
        String key = name.toLowerCase(Locale.ROOT);
        // Lookup order: world, tab list, already loaded, default for nicked or self, disk cache,
        // then a network fetch. Names match case-insensitively.
        if (mc.f != null) for (Object o : mc.f.j) {
            if (!(o instanceof bet) || !name.equalsIgnoreCase(((bet) o).e_())) continue;
            bet client = (bet) o;
            if (client.g()) return client.i();
        }
        // Players in the tab list but not in the world.
        if (mc.u() != null) for (bdc info : mc.u().d()) {
            if (name.equalsIgnoreCase(info.a().getName()) && info.e())
                return info.g();
        }
        jy loaded = LOADED.get(key);
        if (loaded != null) return loaded;
        boolean self = mc.h != null && name.equalsIgnoreCase(mc.h.e_());
        // Nicked players and yourself: a default skin (by uuid when known, else a placeholder).
        if (nicked || self) return bmz.a(uuid != null ? uuid : LobbyReader.placeholder(name));
        String[] known = DISK.get(key);
        // ASKED makes the disk texture load once per name; later calls get it from LOADED.
        if (known != null && ASKED.putIfAbsent(key, Boolean.TRUE) == null) {
            jy res = mc.ab().a(new MinecraftProfileTexture(known[0], null), MinecraftProfileTexture.Type.SKIN);
            LOADED.put(key, res);
            long age;
            // A null or non-numeric timestamp counts as age 0, so the entry is always stale and
            // gets re-verified.
            try { age = Long.parseLong(known[1]); } catch (NumberFormatException e) { age = 0L; }
            // The cached texture is returned while the re-verify runs.
            if (System.currentTimeMillis() - age > DISK_FRESH_MS) fetch(name, key, uuid); // stale: quiet re-verify
            return res;
        }
        // Look each name up once; until it loads, a default skin.
        if (ASKED.putIfAbsent(key, Boolean.TRUE) == null) fetch(name, key, uuid);
        return bmz.a(uuid != null ? uuid : LobbyReader.placeholder(name));
    }

    private static final Map<String, jy> LOADED = new ConcurrentHashMap<String, jy>();
    private static final Map<String, Boolean> ASKED = new ConcurrentHashMap<String, Boolean>();

    private static void fetch(final String name, final String key, final UUID known) {
        WORKERS.execute(() -> {
            try {
                UUID uuid = known;
                if (uuid == null || uuid.version() != 4) { // only a v4 uuid is a real account
                    MojangNames names = mojang;
                    // With no service installed or no such account, the lookup ends and the name
                    // keeps its default skin.
                    NickDetector.MojangCheck check = names == null ? null : names.check(name);
                    if (check == null || !check.exists || check.uuid == null) return;
                    uuid = check.uuid;
                }

                ave mc = ave.A();

                GameProfile profile = new GameProfile(uuid, name);
                mc.aa().fillProfileProperties(profile, false);
                Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures =
                    mc.aa().getTextures(profile, false);
                MinecraftProfileTexture skin = textures.get(MinecraftProfileTexture.Type.SKIN);
                if (skin == null) return;
                // The fetch time feeds the freshness check in of().
                DISK.put(key, new String[]{skin.getUrl(), Long.toString(System.currentTimeMillis())});
                diskDirty = true;
                // Only the texture creation is passed on as a Runnable; the profile lookups above
                // run on the pool thread.
                mc.a((Runnable) () -> {
                    LOADED.put(key, mc.ab().a(skin, MinecraftProfileTexture.Type.SKIN));
                });
            } catch (RuntimeException e) {
                // Best-effort only: a skin that fails to load keeps the default one.
            }
        });
    }
}
