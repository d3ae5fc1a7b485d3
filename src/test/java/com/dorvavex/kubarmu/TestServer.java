/*
 * Serves fixed HTTP responses on localhost for the track info tests. serve registers one handler
 * per path, url builds addresses on the port that was actually bound, and close stops the server.
 * Tests open it in try-with-resources, so each test's server is stopped when the test ends.
 */
package com.dorvavex.kubarmu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * An HTTP server on localhost for a test: each path answers with a status, a type and a body,
 * sent in pieces of a kilobyte with a pause after each; hits counts the requests per path.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Handler threads write this map, so it is a concurrent map; merge stores 1 on the first
     * request to a path and adds one on each later request.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    TestServer(int port) throws IOException {
        // Port 0 binds any free port, which url reads back; a backlog of 0 uses the system
        // default.
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // A cached pool gives each exchange its own thread, so a response that pauses does not
        // hold up the others.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    TestServer serve(String path, int status, String type, byte[] body, long pauseMillis) {
        this.server.createContext(path, exchange -> {
            this.hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            // For an empty body the length is 0, which makes the server send it chunked; the 500
            // page in TrackInfoTest goes out this way.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 2048-byte body goes out as two 1024-byte writes, each flushed and followed by
                // the pause; an empty body skips the loop.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return this;
    }

    String url(String path) {
        return "http://localhost:" + this.server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for running exchanges.
        this.server.stop(0);
    }
}
