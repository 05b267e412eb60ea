/*
 * Serves bytes from the files map over the JDK HTTP server on a free loopback port and records
 * each request's Accept header. Tests put bodies in by path and build URLs with url().
 */
package com.torbelio.musicespagnol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP server on 127.0.0.1 that serves the files put into it: text/html for names ending in .html,
 * audio/mpeg for the others, 404 for names it does not hold.
 */
class LoopbackServer {
    /**
     * Keys are request paths with the leading slash, such as "/a.mp3". The server's threads read
     * this map while tests write it.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Written on a server thread and read by the test thread.
     */
    volatile String lastAccept;
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            if (body == null) {
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
