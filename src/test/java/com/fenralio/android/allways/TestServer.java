/*
 * Runs a small JDK HTTP server on localhost that records each request in a blocking queue and
 * replies from a per-path table, so tests can script replies and read what the app sent. Handler
 * threads from a cached pool add to the queue and read the table, while the test thread fills the
 * table and polls the queue. The table is guarded by its own lock, and the queue is thread-safe.
 * Besides rule use, try-with-resources stops it through close. Static helpers prepare
 * Robolectric's external storage and pump the main looper for code that posts back to it.
 */
package com.fenralio.android.allways;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * HTTP server on this machine for the tests, closed after each test as a rule: records each
 * request and answers with what was set for its path (200 "{}" by default).
 */
public class TestServer extends ExternalResource implements AutoCloseable {

    /**
     * A snapshot of one request; query is raw and still percent-encoded, and body holds every byte
     * read.
     */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public Headers headers;
        public byte[] body;

        /**
         * Decodes the body as UTF-8, whatever charset the request declares.
         */
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as form fields. */
        public Map<String, String> form() throws IOException {
            Map<String, String> map = new HashMap<>();
            for (String pair : bodyText().split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name (eq 0) are skipped: "a=1&b&=2" gives {a=1},
                // an empty body gives an empty map, and a repeated name keeps its last value.
                if (eq > 0) {
                    // URLDecoder turns + into a space and %XX escapes into UTF-8 characters.
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return map;
        }
    }

    /**
     * One scripted reply; headers alternate names and values, and delayMillis holds the reply
     * back.
     */
    private static class Answer {
        int status;
        byte[] body;
        String[] headers;
        long delayMillis;
    }

    private final HttpServer server;
    /**
     * Filled by handler threads and drained in arrival order by next and nextSoon.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /**
     * Keyed by path alone, so replies ignore the query and the method.
     */
    private final Map<String, Answer> answers = new HashMap<>();

    /** On the port of the allways.domain setting, where the app's URLs point. */
    public static TestServer onDomain() {
        // The port comes from the URI in the system property; a URI without a port gives -1, which
        // InetSocketAddress rejects.
        return new TestServer(URI.create(System.getProperty("allways.domain")).getPort());
    }

    public TestServer(int port) {
        try {
            // Binding fails with IOException when the port is taken; it is rethrown unchecked so
            // field initializers such as rule fields need no throws clause.
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // One context for / catches every path.
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.headers = exchange.getRequestHeaders();
            request.body = readAll(exchange.getRequestBody());
            // The request is queued before the reply is chosen or delayed, so a test sees it even
            // while the reply is held back.
            requests.add(request);
            Answer answer;
            synchronized (answers) {
                answer = answers.get(request.path);
            }
            // With no scripted reply, the answer is 200 with "{}".
            if (answer == null) {
                answer = new Answer();
                answer.status = 200;
                answer.body = "{}".getBytes(StandardCharsets.UTF_8);
                answer.headers = new String[0];
            }
            try {
                // A delay of 0 returns at once; an interrupt just ends the wait.
                Thread.sleep(answer.delayMillis);
            } catch (InterruptedException ignored) {
            }
            // The i + 1 bound drops a trailing name that has no value.
            for (int i = 0; i + 1 < answer.headers.length; i += 2) {
                exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
            }
            // -1 tells HttpExchange there is no body; 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        // A pool rather than one thread, so a delayed reply does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Reads to the end of the stream; closing it is left to the caller.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** Answers path with status and body; headers are name, value pairs. */
    public TestServer answer(String path, int status, byte[] body, String... headers) {
        // A later call for the same path replaces the earlier reply.
        return answerLate(path, 0, status, body, headers);
    }

    public TestServer answer(String path, int status, String body, String... headers) {
        // The text is sent as UTF-8 bytes.
        return answer(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public TestServer answerLate(String path, long delayMillis, int status, byte[] body, String... headers) {
        Answer answer = new Answer();
        answer.status = status;
        answer.body = body;
        answer.headers = headers;
        answer.delayMillis = delayMillis;
        synchronized (answers) {
            answers.put(path, answer);
        }
        return this;
    }

    public String url(String path) {
        // Uses the port actually bound, which differs from the one asked for only when that was 0.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The next request, waiting up to 10 s; null when none came. */
    public Request next() throws InterruptedException {
        // poll removes the request, so each one is returned once.
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /** The next request, waiting up to 0.5 s; null when none came. */
    public Request nextSoon() throws InterruptedException {
        return requests.poll(500, TimeUnit.MILLISECONDS);
    }

    /**
     * An empty external storage in one fixed folder for every test, public folders inside it as on
     * a device: the FileProvider keeps the first storage root it sees for the whole run.
     */
    public static void useDeviceStorage() throws IOException {
        // Resolved from the working directory, so the folder sits under target.
        Path root = Paths.get("target", "storage").toAbsolutePath();
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their folders, so each folder is empty when
                // it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(root);
        // The storage root and the public folders point at the same path.
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
    }

    /** Runs the main looper until done holds, for up to 15 s (background tasks post to it). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s limit; it returns quietly when time runs out, so
        // callers assert afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    protected void after() {
        close();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
