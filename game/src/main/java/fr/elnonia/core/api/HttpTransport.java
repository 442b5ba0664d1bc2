/*
 * Wraps one blocking HTTP request and reply so the API code can run against a canned answer; send
 * hands back every status as a Response and leaves IOException for an exchange that fails.
 */
package fr.elnonia.core.api;

import java.io.IOException;
import java.util.Map;

/**
 * One HTTP exchange, so the API clients can be driven without a network. The game uses
 * {@link UrlTransport}; callers run it off the game thread, since it blocks.
 */
public interface HttpTransport {

    /** Sends the request (body null for none) and returns the answer, whatever its status. */
    Response send(String method, String url, Map<String, String> headers, String body) throws IOException;

    /** Status code and body text of one answer. */
    final class Response {
        /**
         * The HTTP status code, such as 200 or 404.
         */
        public final int status;
        /**
         * The reply body as text.
         */
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
