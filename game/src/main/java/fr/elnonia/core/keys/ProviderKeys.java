/*
 * Keeps one API key per tag provider and the last answer seen for that key, and persists both as
 * pretty-printed JSON. set accepts only keys that pass valid and resets the status to UNCHECKED
 * when the stored key changes, so a status belongs to the key beside it. setStatus records answers
 * only while a key exists. load rebuilds an instance and drops bad keys and orphan statuses, and
 * save writes both maps back through a temporary file.
 */
package fr.elnonia.core.keys;

import fr.elnonia.shaded.gson.Gson;
import fr.elnonia.shaded.gson.GsonBuilder;
import fr.elnonia.shaded.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Player-tag provider API keys and the last known answer for each key,
 * stored as JSON.
 */
public final class ProviderKeys {

  public enum Provider {
    URCHIN("urchin");

    /**
     * This is the map key in both keys and status, so it is the name that appears in the saved
     * JSON.
     */
    public final String id;

    Provider(String id) {
      this.id = id;
    }
  }

  public enum Status {
    UNCHECKED, OK, REFUSED
  }

  /**
   * The pattern allows 8 to 128 letters, digits, underscores or hyphens, and must match the whole
   * trimmed string, so "abc" or a key with an inner space fails.
   */
  private static final Pattern KEY =
      Pattern.compile("[A-Za-z0-9_-]{8,128}");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * Gson writes these two fields by name, so renaming one changes the file format.
   */
  private Map<String, String> keys = new LinkedHashMap<>();
  private Map<String, Status> status = new LinkedHashMap<>();

  public static boolean valid(String key) {
    return key != null && KEY.matcher(key.trim()).matches();
  }

  public String get(Provider provider) {
    String k = keys.get(provider.id);
    return k == null ? "" : k;
  }

  /** "" clears the key; anything else must be a plausible API key or nothing is saved. */
  public boolean set(Provider provider, String key) {
    String value = key == null ? "" : key.trim();
    if (value.isEmpty()) {
      keys.remove(provider.id);
      status.remove(provider.id);
      return true;
    }
    if (!valid(value)) {
      return false;
    }
    // Setting the same key again keeps its earlier OK or REFUSED answer; only a different value
    // resets it.
    if (!value.equals(keys.get(provider.id))) {
      // A new key deserves a fresh answer.
      status.put(provider.id, Status.UNCHECKED);
    }
    keys.put(provider.id, value);
    return true;
  }

  public Status status(Provider provider) {
    Status s = status.get(provider.id);
    return s == null ? Status.UNCHECKED : s;
  }

  /** Returns whether the status changed; without a key nothing changes. */
  public boolean setStatus(Provider provider, Status value) {
    if (get(provider).isEmpty() || status(provider) == value) {
      return false;
    }
    status.put(provider.id, value);
    return true;
  }

  /** Four bullets followed by the last four characters, lowercased. */
  public static String masked(String key) {
    if (key == null || key.isEmpty()) {
      return "";
    }
    // A key of four characters or fewer shows only the bullets; "abcDEF12" becomes four bullets
    // and "ef12".
    String tail = key.length() > 4 ? key.substring(key.length() - 4) : "";
    return "\u2022\u2022\u2022\u2022" + tail.toLowerCase(Locale.ROOT);
  }

  public static ProviderKeys load(File file) {
    ProviderKeys loaded = new ProviderKeys();
    // Missing paths, directories and files over 64 KiB give an empty instance without parsing.
    if (!file.isFile() || file.length() > 64 * 1024) {
      return loaded;
    }
    Reader reader = null;
    try {
      reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      // Failures are swallowed below, and copying starts only after the whole file has parsed, so
      // a broken file yields an empty instance.
      ProviderKeys read = GSON.fromJson(reader, ProviderKeys.class);
      if (read != null) {
        if (read.keys != null) {
          for (Map.Entry<String, String> e : read.keys.entrySet()) {
            // Each stored value is checked again with valid and kept trimmed, so a malformed
            // hand-edited key is dropped, and its status goes with it.
            if (e.getKey() != null && valid(e.getValue())) {
              loaded.keys.put(e.getKey(), e.getValue().trim());
            }
          }
        }
        if (read.status != null) {
          for (Map.Entry<String, Status> e : read.status.entrySet()) {
            if (e.getKey() != null && e.getValue() != null
                && loaded.keys.containsKey(e.getKey())) {
              loaded.status.put(e.getKey(), e.getValue());
            }
          }
        }
      }
    } catch (IOException e) {
    } catch (JsonParseException e) {
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
    return loaded;
  }

  public void save(File file) throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
      throw new IOException("cannot create " + parent);
    }
    // The JSON is written in full to a sibling ".tmp" file before the old file is deleted and the
    // temporary one is renamed over it.
    File tmp = new File(file.getPath() + ".tmp");
    Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
    try {
      GSON.toJson(this, writer);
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
