/*
 * Starts one HttpServer on a free loopback port that answers each path from files, records every
 * requested path in requests, and installs a JVM-wide handler so that https URLs open the same
 * path on that server over http. Tests fill files before the code under test fetches anything, and
 * url builds the local address of a path.
 */
package com.java.homerosoftware;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves files on 127.0.0.1, a 404 for any other path, and routes every https URL of the test JVM to it,
 * the update check's version file among them.
 */
final class TestServer {

    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private TestServer() {
    }

    /**
     * A second call returns at once, so every test may call start.
     */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body; a found file gets 200 with its byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The JVM takes one factory only, so it stays for all tests.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(url(url.getFile())).openConnection();
            }
        });
    }

    static String url(String path) {
        // Calling this before start fails, because server is still null.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
