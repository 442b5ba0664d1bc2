/*
 * Checks PersonalTags, which stores tags under a UUID or a name key. The tests cover which kinds
 * set accepts, how notes are cleaned, how name and UUID entries replace each other, the entry cap,
 * and loading and saving a JSON file, including broken ones.
 */
package fr.elnonia.core.tags;

import static fr.elnonia.core.tags.PersonalTags.Kind.CHEATER;
import static fr.elnonia.core.tags.PersonalTags.Kind.FRIEND;
import static fr.elnonia.core.tags.PersonalTags.Kind.SNIPER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersonalTagsTest {

    @Test
    void setRefusesCheaterAndCleansTheNote() {
        PersonalTags t = new PersonalTags();
        // CHEATER is refused and nothing is stored.
        assertFalse(t.set("u1", "Steve", CHEATER, ""));
        assertNull(t.get("u1", "Steve"));
        // Leading spaces go, the § becomes a space, and the long rest is cut to MAX_NOTE.
        assertTrue(t.set("u1", "Steve", FRIEND, "  a\u00a7c" + "x".repeat(90)));
        String note = t.get("u1", "Steve").note;
        assertEquals(PersonalTags.MAX_NOTE, note.length());
        assertTrue(note.startsWith("a cx"));
        assertTrue(t.set("u1", "Steve", SNIPER, null));
        // A UUID match finds the entry whatever name is passed, and a null note is stored as
        // empty.
        assertEquals(SNIPER, t.get("u1", "x").kind);
        assertEquals("", t.get("u1", "x").note);
    }

    @Test
    void uuidAndNameKeys() {
        PersonalTags t = new PersonalTags();
        t.set(PersonalTags.nameKey("Steve"), "Steve", SNIPER, "");
        // Name keys match in any case.
        assertEquals(SNIPER, t.get("u1", "STEVE").kind);
        // tagging by uuid drops the name-only entry
        t.set("u1", "Steve", FRIEND, "");
        assertEquals(1, t.all().size());
        assertEquals(FRIEND, t.get("u1", "other").kind);
        // remove also matches on the name in any case, so steve with another UUID still removes
        // u1's entry.
        assertTrue(t.remove("u2", "steve"));
        assertTrue(t.all().isEmpty());
        assertFalse(t.remove("u1", "Steve"));
    }

    @Test
    void aNewPlayerIsRefusedAtTheCap() {
        PersonalTags t = new PersonalTags();
        for (int i = 0; i < PersonalTags.MAX_TAGS; i++) t.set("u" + i, "p" + i, SNIPER, "");
        // At MAX_TAGS entries a new key is refused, but an existing key can still change its kind.
        assertFalse(t.set("new", "new", SNIPER, ""));
        assertTrue(t.set("u0", "p0", FRIEND, ""));
    }

    @Test
    void loadSaveAndBadFiles(@TempDir File dir) throws Exception {
        File f = new File(dir, "sub/tags.json");
        // A missing file, even inside a missing folder, loads as an empty store.
        assertTrue(PersonalTags.load(f).all().isEmpty());
        PersonalTags t = new PersonalTags();
        t.set("u1", "Steve", FRIEND, "mate");
        t.save(f);
        // Saving twice over the same file must still load back.
        t.save(f);
        assertEquals("mate", PersonalTags.load(f).get("u1", "Steve").note);
        // entries without a kind are skipped; a hand-written CHEATER is kept but never returned
        Files.writeString(f.toPath(), "{\"a\":{\"name\":\"A\"},\"b\":{\"kind\":\"CHEATER\"},\"c\":{\"kind\":\"SNIPER\"}}");
        PersonalTags loaded = PersonalTags.load(f);
        // a has no kind and is skipped. b and c stay.
        assertEquals(2, loaded.all().size());
        assertNull(loaded.get("b", "B"));
        // An entry with no name loads with an empty name.
        assertEquals("", loaded.get("c", "C").name);
        Files.writeString(f.toPath(), "{\"a\":");
        // Truncated JSON loads as an empty store instead of throwing.
        assertTrue(PersonalTags.load(f).all().isEmpty());
    }
}
