/*
 * Covers the store of per-provider keys: which strings it accepts, how a key's check status
 * follows the key, how keys are masked for display, and how keys and statuses go through a JSON
 * file, including missing, invalid and truncated files.
 */
package fr.elnonia.core.keys;

import static fr.elnonia.core.keys.ProviderKeys.Provider.URCHIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.keys.ProviderKeys.Status;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProviderKeysTest {

    @Test
    void onlyPlausibleKeysAreStoredAndEmptyClears() {
        ProviderKeys k = new ProviderKeys();
        // Each refusal returns false and stores nothing: too short, an inner space, and 129
        // characters.
        assertFalse(k.set(URCHIN, "short"));
        assertFalse(k.set(URCHIN, "abcd efgh"));
        assertFalse(k.set(URCHIN, "a".repeat(129)));
        assertEquals("", k.get(URCHIN));
        // Surrounding spaces are trimmed before the check. Null clears the key and counts as
        // success.
        assertTrue(k.set(URCHIN, "  abc-def_123 "));
        assertEquals("abc-def_123", k.get(URCHIN));
        assertTrue(k.set(URCHIN, null));
        assertEquals("", k.get(URCHIN));
    }

    @Test
    void statusNeedsAKeyAndResetsOnlyForANewKey() {
        ProviderKeys k = new ProviderKeys();
        // A status needs a stored key. setStatus returns true only when the status changes, so a
        // repeated OK gives false.
        assertFalse(k.setStatus(URCHIN, Status.OK));
        k.set(URCHIN, "key-00001");
        assertTrue(k.setStatus(URCHIN, Status.OK));
        assertFalse(k.setStatus(URCHIN, Status.OK));
        // The same key again keeps its status, while a different key or an empty one resets it to
        // UNCHECKED.
        k.set(URCHIN, "key-00001");
        assertEquals(Status.OK, k.status(URCHIN));
        k.set(URCHIN, "key-00002");
        assertEquals(Status.UNCHECKED, k.status(URCHIN));
        k.setStatus(URCHIN, Status.REFUSED);
        k.set(URCHIN, "");
        assertEquals(Status.UNCHECKED, k.status(URCHIN));
    }

    @Test
    void maskShowsTheLastFourLowercased() {
        // Bullets hide all but the last four characters, which are lowercased. A four-character
        // key shows bullets only.
        assertEquals("\u2022\u2022\u2022\u2022efgh", ProviderKeys.masked("abcdEFGH"));
        assertEquals("\u2022\u2022\u2022\u2022", ProviderKeys.masked("abcd"));
        assertEquals("", ProviderKeys.masked(null));
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        // The subfolder does not exist yet, so save must create it. A missing file loads as an
        // empty store.
        File f = new File(dir, "sub/keys.json");
        assertEquals("", ProviderKeys.load(f).get(URCHIN));
        ProviderKeys k = new ProviderKeys();
        k.set(URCHIN, "key-00001");
        k.setStatus(URCHIN, Status.REFUSED);
        k.save(f);
        k.save(f);
        ProviderKeys loaded = ProviderKeys.load(f);
        assertEquals("key-00001", loaded.get(URCHIN));
        assertEquals(Status.REFUSED, loaded.status(URCHIN));
        // an invalid key is dropped with its status
        Files.writeString(f.toPath(), "{\"keys\":{\"urchin\":\"bad\"},\"status\":{\"urchin\":\"OK\"}}");
        loaded = ProviderKeys.load(f);
        assertEquals("", loaded.get(URCHIN));
        loaded.set(URCHIN, "key-00003");
        assertEquals(Status.UNCHECKED, loaded.status(URCHIN));
        // A truncated file loads as an empty store instead of throwing.
        Files.writeString(f.toPath(), "{\"keys\":");
        assertEquals("", ProviderKeys.load(f).get(URCHIN));
    }
}
