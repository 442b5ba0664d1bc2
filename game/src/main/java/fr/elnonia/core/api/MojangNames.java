/*
 * Looks a player name up through the Mojang profile endpoint over an HttpTransport and turns the
 * reply into a NickDetector.MojangCheck. Three outcomes are kept apart: an account with its uuid,
 * no such account, and null when the answer could not be had or read. It blocks on the network, so
 * it belongs off the game thread.
 */
package fr.elnonia.core.api;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.shaded.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/** Whether a name belongs to a Mojang account, and its uuid, from the Mojang name lookup. Blocking. */
public final class MojangNames {
    private static final String LOOKUP = "https://api.mojang.com/users/profiles/minecraft/";

    private final HttpTransport http;

    public MojangNames(HttpTransport http) {
        this.http = http;
    }

    /** The account behind the name; null when the lookup failed, so a failure never reads as "no such name". */
    public NickDetector.MojangCheck check(String name) {
        // A name no account can have is answered here; it also keeps the path to one segment.
        if (!ChatText.isPlayerName(name)) return new NickDetector.MojangCheck(false, null);
        try {
            // Accept asks for JSON; a GET carries no body.
            HttpTransport.Response res = http.send("GET", LOOKUP + name,
                    Collections.singletonMap("Accept", "application/json"), null);
            // Both the not-found and the empty reply mean no account has this name.
            if (res.status == 404 || res.status == 204) return new NickDetector.MojangCheck(false, null);
            // Any other status is a failure, not an answer, so it gives null.
            if (res.status != 200) return null;
            // The id comes without dashes: 8-4-4-4-12 puts them back.
            String id = new JsonParser().parse(res.body).getAsJsonObject().get("id").getAsString();
            // UUID.fromString reads only the dashed form, which the regex rebuilds from the 32
            // characters.
            return new NickDetector.MojangCheck(true, UUID.fromString(
                    id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5")));
        } catch (IOException | RuntimeException e) {
            // Unreadable answers (no id, a bad id) count as failures too.
            return null;
        }
    }
}
