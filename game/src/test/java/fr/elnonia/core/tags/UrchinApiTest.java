/*
 * Checks UrchinApi.tags against a transport lambda that records each request and answers with a
 * fixed status and body. The tests cover the URL and key sent, how the tag list is parsed, and
 * what each status gives.
 */
package fr.elnonia.core.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.elnonia.core.api.HttpTransport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UrchinApiTest {
    private static final String UUID = "0f2b4c6d-8e9f-4a1b-9c2d-3e4f5a6b7c8d";

    /**
     * Logs the method, URL and X-API-Key header into asked so the request can be compared as one
     * string.
     */
    private static UrchinApi answering(int status, String body, List<String> asked) {
        return new UrchinApi((method, url, headers, b) -> {
            asked.add(method + " " + url + " " + headers.get("X-API-Key"));
            return new HttpTransport.Response(status, body);
        });
    }

    @Test
    void statuses() throws IOException {
        List<String> asked = new ArrayList<>();
        UrchinApi.Result r = answering(200, "{\"tags\":[{\"tag_type\":\"blatant_cheater\",\"reason\":\"fly\","
                + "\"added_on\":1700000000},\"x\",{\"tag_type\":\"sniper\",\"reason\":null}]}", asked)
                .tags(UUID, " key-123456 ");
        // The UUID loses its dashes in the query, and the key is trimmed.
        assertEquals("GET " + UrchinApi.HOST + "/v3/player/tags?player=0f2b4c6d8e9f4a1b9c2d3e4f5a6b7c8d key-123456",
                asked.get(0));
        // The bare string "x" in the list is skipped, leaving two tags.
        assertEquals(2, r.tags.size());
        assertEquals(UrchinTag.Kind.BLATANT_CHEATER, r.tags.get(0).kind);
        // added_on is given in seconds, so 1700000000 becomes 1700000000000 ms.
        assertEquals(1700000000000L, r.tags.get(0).addedOn);
        // A null reason becomes empty.
        assertEquals("", r.tags.get(1).reason);
        assertEquals(UrchinTag.Level.CHEATER_REPORT, UrchinTag.strongest(r.tags));
        // 401 returns the shared INVALID_KEY result, 404 means no tags rather than a bad key, and
        // 500 or a non-JSON body throws.
        assertSame(UrchinApi.Result.INVALID_KEY, answering(401, "", asked).tags(UUID, "k"));
        UrchinApi.Result none = answering(404, "", asked).tags(UUID, "k");
        assertTrue(none.tags.isEmpty() && !none.invalidKey);
        assertThrows(IOException.class, () -> answering(500, "{}", asked).tags(UUID, "k"));
        assertThrows(IOException.class, () -> answering(200, "<html>", asked).tags(UUID, "k"));
    }
}
