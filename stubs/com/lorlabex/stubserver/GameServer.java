package com.lorlabex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's servers (CMS, anti-addiction, web pay): a plain HTTP server on localhost
 * that answers each request with the file of the same path under its data folder
 * (stubs/gameserver), whatever the method and query. It keeps every request it got, in order, as
 * "METHOD path?query" followed by the request body, so that a caller can see what reached it.
 * A file named "path@key=value" answers for the requests whose query or form body carries that
 * pair (e.g. user/authinfo@fpid=verified-player).
 */
public final class GameServer {

    private final HttpServer server;
    private final File root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public GameServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
    }

    /** Starts the server on a free port of 127.0.0.1 and returns its base URL, "http://127.0.0.1:port". */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + "\n" + form);
        File file = new File(root, path);
        // "path@key=value" answers instead when the query or form body carries that pair as sent
        for (String pair : (query + "&" + form).split("&")) {
            if (new File(root, path + "@" + pair).isFile()) {
                file = new File(root, path + "@" + pair);
            }
        }
        byte[] body;
        int status;
        if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            body = Files.readAllBytes(file.toPath());
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        } else {
            body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/json; charset=utf-8";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
