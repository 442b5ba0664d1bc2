/*
 * Measures this client's ping as the time taken to open a TCP connection. It keeps a smoothed
 * value in a volatile static, so measure can run on a worker thread while ms is read from the game
 * thread.
 */
package fr.elnonia.core.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Your own ping to the server, measured by this client: the time a TCP connection to the server's
 * address takes to open, one round trip, smoothed over the last measures. Blocking; run it off the
 * game thread.
 */
public final class SelfPing {
    private static final int TIMEOUT_MS = 3000;
    private static volatile int ms;

    private SelfPing() {
    }

    /** The smoothed ping in ms; 0 while there is no reading. */
    public static int ms() {
        return ms;
    }

    /** Measures once against "host" or "host:port"; null (no server) forgets the reading. */
    public static void measure(String address) {
        if (address == null) {
            ms = 0;
            return;
        }
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        // Without a port, the game's default port, 25565, is used.
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        InetSocketAddress at = new InetSocketAddress(host, port);
        // The name is resolved above, so only the connection itself is timed.
        long start = System.nanoTime();
        try (Socket s = new Socket()) {
            s.connect(at, TIMEOUT_MS);
        } catch (IOException e) {
            // A failed or timed-out connect leaves the reading as it was.
            return;
        }
        // The sample is at least 1 ms, so a measured value is never mistaken for the 0 that means
        // no reading.
        int sample = (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
        // A quarter of each new measure, so one slow connect does not jump the reading.
        ms = ms == 0 ? sample : (ms * 3 + sample) / 4;
    }
}
