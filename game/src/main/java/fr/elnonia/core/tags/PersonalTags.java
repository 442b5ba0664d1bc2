package fr.elnonia.core.tags;

import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.JsonParseException;
import fr.elnonia.shaded.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local personal tags, one per player, keyed by UUID when known or by
 * nameKey(name) otherwise. Notes are limited to 80 characters and the store
 * to 2,000 tags, also when loading. CHEATER tags are never set here and
 * never returned by get().
 */
@SuppressWarnings("FieldMayBeFinal")
public final class PersonalTags {

  public enum Kind {
    /**
     * The colour codes follow the Minecraft § formatting codes.
     */
    CHEATER('4'), SNIPER('6'), FRIEND('a');

    /** Minecraft formatting color code of the kind. */
    public final char colorCode;

    Kind(char colorCode) {
      this.colorCode = colorCode;
    }
  }

  static final int MAX_TAGS = 2000;
  static final int MAX_NOTE = 80;

  /** One entry, as stored in the file. */
  public static final class Tag {
    public Kind kind;
    public String name;
    public String note;

    public static Tag sample(Kind kind, String name, String note) {
      return new Tag(kind, name, note);
    }

    Tag(Kind kind, String name, String note) {
      this.kind = kind;
      this.name = name;
      this.note = note;
    }
  }

  private static final Type FILE_TYPE =
      new TypeToken<LinkedHashMap<String, Tag>>() {}.getType();
  private static final Gson GSON = new Gson();

  private final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
  /** Set when the file could not be read: saving over it would lose every tag in it. */
  private boolean unreadable;

  /**
   * key = UUID when known, otherwise "name:" plus the name. When a tag is set
   * under its UUID, set() drops the name-only entry.
   */
  public static String nameKey(String name) {
    // Lower-cased with Locale.ROOT so that name lookups ignore case. For example, "Steve" becomes
    // "name:steve".
    return "name:" + name.toLowerCase(Locale.ROOT);
  }

  /** False when the kind is CHEATER or the cap is reached for a new key. */
  public boolean set(String uuid, String name, Kind kind, String note) {
    if (kind == Kind.CHEATER) {
      return false;
    }
    // Replacing an entry under an existing UUID never hits the cap. A new UUID is refused at 2,000
    // entries, even if removing its name stub would have freed a spot.
    boolean knownPlayer = tags.containsKey(uuid);
    if (!knownPlayer && tags.size() >= MAX_TAGS) {
      return false;
    }
    // § is replaced by a space so a note cannot carry formatting codes. The note is then trimmed
    // and cut to 80 characters.
    String cleanNote = note == null ? "" : note.replace('\u00a7', ' ').trim();
    if (cleanNote.length() > MAX_NOTE) {
      cleanNote = cleanNote.substring(0, MAX_NOTE);
    }
    tags.remove(nameKey(name)); // its name-only stub never occupies a second spot
    tags.put(uuid, new Tag(kind, name, cleanNote));
    return true;
  }

  public boolean remove(String uuid, String name) {
    // Drop both forms: the UUID entry and the name entry.
    boolean removedUuid = tags.remove(uuid) != null;
    boolean removedName = tags.remove(nameKey(name)) != null;
    // otherwise remove the first entry under any key whose stored name matches
    if (!removedUuid && !removedName) {
      String lowered = name.toLowerCase(Locale.ROOT);
      for (Map.Entry<String, Tag> candidate : tags.entrySet()) {
        if (candidate.getValue().name != null
            && candidate.getValue().name.toLowerCase(Locale.ROOT).equals(lowered)) {
          // Returning right after removal stops iteration over the modified map, which would
          // otherwise throw ConcurrentModificationException.
          tags.remove(candidate.getKey());
          return true;
        }
      }
    }
    return removedUuid || removedName;
  }

  public Tag get(String uuid, String name) {
    // The UUID entry takes precedence over a name-only entry for the same player.
    Tag t = tags.get(uuid);
    if (t == null) {
      t = tags.get(nameKey(name));
    }
    // A CHEATER entry, e.g. from a hand-edited file, is never returned.
    return t != null && t.kind != Kind.CHEATER ? t : null;
  }

  public Map<String, Tag> all() {
    return Collections.unmodifiableMap(tags);
  }

  public static PersonalTags load(File file) {
    PersonalTags result = new PersonalTags();
    // A missing file, or one over 1 MiB, yields an empty store.
    if (!file.isFile() || file.length() > 1024 * 1024) {
      return result;
    }
    Reader reader = null;
    try {
      reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      // Failures are caught below and leave only the entries copied so far. Copying starts after
      // the whole file has parsed, so in practice the store stays empty, and save() leaves the
      // file for the player to mend.
      Map<String, Tag> stored = GSON.fromJson(reader, FILE_TYPE);
      if (stored != null) {
        for (Map.Entry<String, Tag> entry : stored.entrySet()) {
          Tag tag = entry.getValue();
          // Entries without a kind are skipped. Once 2,000 entries are held, later ones in file
          // order are ignored. CHEATER entries are kept here, but get() hides them.
          if (entry.getKey() != null && tag != null && tag.kind != null
              && result.tags.size() < MAX_TAGS) {
            // The note is cleaned and cut as set() does.
            String note = tag.note == null ? "" : tag.note.replace('\u00a7', ' ').trim();
            result.tags.put(
                entry.getKey(),
                new Tag(tag.kind, tag.name == null ? "" : tag.name, note.length() > MAX_NOTE ? note.substring(0, MAX_NOTE) : note));
          }
        }
      }
    } catch (IOException e) {
      result.unreadable = true;
    } catch (JsonParseException e) {
      result.unreadable = true;
    } catch (ClassCastException e) {
      result.unreadable = true;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
    return result;
  }

  public void save(File file) throws IOException {
    if (unreadable) {
      throw new IOException(file + " could not be read, so it is left as it is");
    }
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    // Uses the same temp-file-then-rename sequence as ProviderKeys.save().
    File tmp = new File(file.getPath() + ".tmp");
    Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
    try {
      GSON.toJson(tags, FILE_TYPE, writer);
    } finally {
      writer.close();
    }
    if (file.exists() && !file.delete()) {
      throw new IOException("cannot replace " + file);
    }
    if (!tmp.renameTo(file)) {
      throw new IOException("cannot write " + file);
    }
  }
}
