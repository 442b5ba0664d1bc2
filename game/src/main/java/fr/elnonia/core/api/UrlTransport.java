/*
 * Sends one request through HttpURLConnection and reads the whole reply into a string, whatever
 * its status. Headers are set before any body is written, the body goes out as UTF-8, and
 * getResponseCode completes the exchange. Connection failures and timeouts reach the caller as
 * IOException.
 */
package fr.elnonia.core.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** {@link HttpTransport} over {@link HttpURLConnection}, with timeouts so a dead host never holds a worker for long. */
public final class UrlTransport implements HttpTransport {
    /**
     * Up to five seconds to connect and ten to wait on each read.
     */
    private static final int CONNECT_MS = 5000;
    private static final int READ_MS = 10000;

    @Override
    public Response send(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_MS);
        c.setReadTimeout(READ_MS);
        c.setRequestMethod(method);
        // Request properties must be set before the connection opens, which writing the body or
        // reading the status does.
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        if (body != null) {
            // Needed before getOutputStream, which otherwise gives no stream.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Blocks until the status line arrives, within the read timeout.
        int status = c.getResponseCode();
        // Error answers carry their body on the error stream, and a 204 may have no stream at all.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream s = in) {
                // Copies the full reply into memory; the try closes the stream.
                s.transferTo(buf);
            }
        }
        // The body is read as UTF-8 whatever charset the reply declares; an absent stream gives an
        // empty string.
        return new Response(status, buf.toString(StandardCharsets.UTF_8));
    }
}
