/*
 * Looks up a player's Urchin tags with a caller-supplied API key over the injected HttpTransport.
 * tags checks the UUID, sends one GET and maps the status code to a Result: 401 or 403 give the
 * shared INVALID_KEY, 404 gives no tags, 200 gives the parsed body, and any other code throws
 * IOException. parse, string and millis turn the JSON into at most 20 UrchinTag values.
 */
package fr.elnonia.core.tags;

import fr.elnonia.core.api.HttpTransport;
import fr.elnonia.shaded.gson.JsonArray;
import fr.elnonia.shaded.gson.JsonElement;
import fr.elnonia.shaded.gson.JsonObject;
import fr.elnonia.shaded.gson.JsonParseException;
import fr.elnonia.shaded.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Urchin tag lookups. The key is sent in a header, never in the URL. */
public final class UrchinApi {

  public static final String HOST = "https://api.urchin.gg";

  /** Answer of one lookup: the player's tags, or a refused key. */
  public static final class Result {
    /** The key was refused with 401 or 403. */
    public static final Result INVALID_KEY =
        new Result(Collections.<UrchinTag>emptyList(), true);

    public final List<UrchinTag> tags;
    public final boolean invalidKey;

    Result(List<UrchinTag> tags, boolean invalidKey) {
      this.tags = tags;
      this.invalidKey = invalidKey;
    }
  }

  private final HttpTransport http;

  public UrchinApi(HttpTransport http) {
    this.http = http;
  }

  public Result tags(String uuid, String key) throws IOException {
    // Only 32 to 36 hex digits or hyphens pass, and the hyphens are removed before the UUID goes
    // into the query string.
    if (!uuid.matches("[0-9a-fA-F-]{32,36}")) {
      throw new IOException("bad uuid");
    }
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("X-API-Key", key.trim());
    headers.put("Accept", "application/json");
    headers.put("User-Agent", "Lookout (+https://mod-site.example)");
    HttpTransport.Response response = http.send(
        "GET", HOST + "/v3/player/tags?player=" + uuid.replace("-", ""), headers, null);
    // invalidKey keeps a refused key apart from the IOException thrown for other failures.
    if (response.status == 401 || response.status == 403) {
      return Result.INVALID_KEY;
    }
    // An unknown player counts as having no tags, not as an error.
    if (response.status == 404) {
      return new Result(Collections.<UrchinTag>emptyList(), false);
    }
    if (response.status != 200) {
      throw new IOException("Urchin answered " + response.status);
    }
    return new Result(parse(response.body), false);
  }

  static List<UrchinTag> parse(String body) throws IOException {
    try {
      // A body that is not an object throws IllegalStateException, and a "tags" value that is not
      // an array throws ClassCastException; the catches below turn both into IOException.
      JsonObject json = new JsonParser().parse(body).getAsJsonObject();
      JsonArray array = json.getAsJsonArray("tags");
      List<UrchinTag> tags = new ArrayList<UrchinTag>();
      if (array == null) {
        return tags;
      }
      for (JsonElement element : array) {
        if (!element.isJsonObject()) {
          continue;
        }
        JsonObject tag = element.getAsJsonObject();
        tags.add(new UrchinTag(string(tag, "tag_type"), string(tag, "reason"),
            millis(tag, "added_on")));
        // Reading stops at 20 tags, however many the array holds.
        if (tags.size() >= 20) {
          break;
        }
      }
      return tags;
    } catch (JsonParseException e) {
      throw new IOException("unreadable Urchin answer", e);
    } catch (IllegalStateException e) {
      throw new IOException("unreadable Urchin answer", e);
    } catch (ClassCastException e) {
      throw new IOException("unreadable Urchin answer", e);
    }
  }

  private static String string(JsonObject object, String field) {
    JsonElement element = object.get(field);
    // A missing or JSON-null field reads as "".
    return element == null || element.isJsonNull() ? "" : element.getAsString();
  }

  private static long millis(JsonObject object, String field) {
    JsonElement element = object.get(field);
    if (element == null || element.isJsonNull()) {
      return 0;
    }
    // Missing or null timestamps give 0. A value of 5000 is taken as seconds and becomes 5000000,
    // while values of 100000000000 or more are kept as milliseconds.
    long value = element.getAsLong();
    // Values below 10^11 are taken as seconds, larger ones as milliseconds.
    return value < 100000000000L ? value * 1000L : value;
  }
}
