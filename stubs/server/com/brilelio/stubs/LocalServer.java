/*
 * Stand-in for the app's outside servers (update config, review control, analytics batches): a small
 * local replacement on the JDK's HttpServer. What it answers is what the files of its data folder hold.
 *
 *   java stubs/server/com/brilelio/stubs/LocalServer.java PORT DATA_DIR
 *
 * GET  .../ldyconfig.txt                                     -> DATA_DIR/ldyconfig.txt
 * GET  /api/public/apps/jjgszh/installations/{id}/control    -> DATA_DIR/control/{id}.json, else DATA_DIR/control.json
 * POST /api/public/apps/jjgszh/analytics/batches             -> stored as DATA_DIR/batches/NNNNNN.json, 201
 * GET  /api/public/apps/jjgszh/analytics/batches             -> a JSON array of the stored batches
 */
package com.brilelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocalServer {
    private static final String BATCHES = "/api/public/apps/jjgszh/analytics/batches";
    private static final Pattern CONTROL =
            Pattern.compile("/api/public/apps/jjgszh/installations/([^/]*)/control");

    private final HttpServer server;
    private final Path data;

    public LocalServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher control = CONTROL.matcher(path);
        if ("GET".equals(method) && path.endsWith("/ldyconfig.txt")) {
            sendFile(exchange, data.resolve("ldyconfig.txt"));
        } else if ("GET".equals(method) && control.matches()) {
            Path own = data.resolve("control").resolve(control.group(1) + ".json");
            sendFile(exchange, !control.group(1).isEmpty() && Files.isRegularFile(own)
                    ? own : data.resolve("control.json"));
        } else if ("POST".equals(method) && path.equals(BATCHES)) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Path dir = Files.createDirectories(data.resolve("batches"));
            synchronized (this) {
                long n;
                try (Stream<Path> files = Files.list(dir)) {
                    n = files.count();
                }
                Files.write(dir.resolve(String.format("%06d.json", n + 1)), body);
            }
            send(exchange, 201, new byte[0]);
        } else if ("GET".equals(method) && path.equals(BATCHES)) {
            Path dir = data.resolve("batches");
            String list = "[]";
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    list = files.sorted().map(LocalServer::read).collect(Collectors.joining(",", "[", "]"));
                }
            }
            send(exchange, 200, list.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.port() + " with " + args[1]);
    }
}
