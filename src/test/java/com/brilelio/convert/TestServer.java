package com.brilelio.convert;

import com.brilelio.stubs.LocalServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONArray;

/**
 * The local replacement server (stubs/server LocalServer) for the tests: one per test JVM, on the port
 * that the jjgszh.*.url settings name (they are read once when the app's classes load, so they come
 * from the JVM's start). Its data folder is what the tests write.
 */
public final class TestServer {
    private static final String DATA = "jjgszh.test.data";

    private TestServer() {
    }

    /** Starts the server on first use in this JVM; returns its data folder. */
    public static synchronized Path data() throws IOException {
        String dir = System.getProperty(DATA);
        if (dir != null) return Paths.get(dir);
        String base = System.getProperty("jjgszh.analytics.url");
        if (base == null || System.getProperty("jjgszh.update.url") == null
                || System.getProperty("jjgszh.control.url") == null) {
            throw new IllegalStateException("run the tests with -Djjgszh.update.url, -Djjgszh.analytics.url"
                    + " and -Djjgszh.control.url pointing at one local port (README, local server)");
        }
        Path data = Files.createTempDirectory("local-server");
        new LocalServer(new URL(base).getPort(), data);
        System.setProperty(DATA, data.toString());
        return data;
    }

    /** Writes a data file, e.g. "ldyconfig.txt", "control.json", "control/ID.json". */
    public static void put(String name, String content) throws IOException {
        Path file = data().resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Removes a data file or folder (e.g. "batches", "control"). */
    public static void remove(String name) throws IOException {
        Path path = data().resolve(name);
        if (!Files.exists(path)) return;
        try (Stream<Path> all = Files.walk(path)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Empties the data folder, so the next test (of any class) meets a server with no files. */
    public static void reset() throws IOException {
        try (Stream<Path> files = Files.list(data())) {
            for (Path file : (Iterable<Path>) files::iterator) remove(file.getFileName().toString());
        }
    }

    /** The analytics batches the server has stored, through its GET route. */
    public static JSONArray batches() throws Exception {
        URL url = new URL(System.getProperty("jjgszh.analytics.url") + "/api/public/apps/jjgszh/analytics/batches");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
