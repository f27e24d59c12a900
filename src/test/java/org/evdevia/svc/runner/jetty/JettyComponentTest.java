/*
 * Starts the Jetty component inside Host and checks its behaviour over HTTP on 127.0.0.1. Each
 * test writes keys under the component's PID, including a free port, through Host.configure. It
 * then starts the host and compares "status body" strings from get. Servlets reach the component
 * through Host.register and unregister, and new settings reach it through Host.configure. Commits
 * are counted by overriding Host.commit, and servlet teardown is recorded in destroyed, so the
 * tests can assert on both.
 */
package org.evdevia.svc.runner.jetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.evdevia.svc.runner.jetty.JettyComponent.PID;
import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.svc.host.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of JettyComponent as the stand-in host loads and drives it, checked by HTTP on a free port. */
class JettyComponentTest {
    /**
     * Counts commit calls. This anonymous Host replaces the logging commit with the counter.
     */
    private final AtomicInteger commits = new AtomicInteger();
    /**
     * Holds the text of each servlet built by text whose destroy has run.
     */
    private final Set<String> destroyed = ConcurrentHashMap.newKeySet();
    private final Host host = new Host() {
        @Override
        public void commit() {
            commits.incrementAndGet();
        }
    };
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * port.
     */
    private final int port = freePort();

    @AfterEach
    void stopHost() {
        // This is harmless after a test that already stopped the host, because Host.stop walks a
        // list it cleared on the earlier call.
        host.stop();
    }

    @Test
    void startsOnConfiguredPortWithThreadPoolAndCommits() throws Exception {
        start("nthreads", "6");
        assertTrue(get(port, "/").startsWith("404 "));
        assertEquals(1, commits.get());
        // With nthreads set to 6, exactly six live threads must carry the svc-runner-jetty-
        // prefix.
        assertEquals(6, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("svc-runner-jetty-")).count());
    }

    @Test
    void errorPagesAndServerHeaderFollowConfiguration() throws Exception {
        host.register("/fail", new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) {
                throw new IllegalStateException("secret", new IOException("cause"));
            }
        });
        start();
        // With no error settings, the plain-text error page shows only the exception message, with
        // no origin, causes or stack. The response also has no Server header.
        assertEquals("500 HTTP ERROR 500\nURI: http://127.0.0.1:" + port + "/fail\nSTATUS: 500\nMESSAGE: java.lang.IllegalStateException: secret\n", get(port, "/fail"));
        assertNull(server());

        // The port stays the same, so the same URL must now give the detailed page and a Server
        // header.
        host.configure(config(port, "showMessageInTitle", "true", "showOrigin", "true", "showCauses", "true", "showStacks", "true", "sendServerVersion", "true"));
        final String detailed = get(port, "/fail");
        for (final String shown : new String[]{"500 java.lang.IllegalStateException: secret\n", "ORIGIN: ", "CAUSED BY java.io.IOException", "\tat org."}) {
            // The fragment is passed as the failure message, so a failure names the part that is
            // missing.
            assertTrue(detailed.contains(shown), shown);
        }
        assertTrue(server().startsWith("Jetty"));
    }

    @Test
    void servesDirectoriesAndSkipsOtherResources(@TempDir final Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "static");
        // The keys become PID + ".resources./static" and PID + ".resources./file". One maps a
        // directory and the other a single file, which must give 404.
        start("resources./static", dir.toString(), "resources./file", dir.resolve("a.txt").toString());
        assertEquals("200 static", get(port, "/static/a.txt"));
        assertTrue(get(port, "/file").startsWith("404 "));
    }

    @Test
    void servesServletsRegisteredBeforeAndAfterStart() throws Exception {
        host.register("/hello", text("hello"));
        start();
        host.register("/api/*", text("api"));
        assertEquals("200 hello", get(port, "/hello"));
        assertEquals("200 api", get(port, "/api/items/1"));
    }

    @Test
    void withdrawnServletIsStoppedAndOthersStay() throws Exception {
        host.register("/one", text("one"));
        host.register("/two", text("two"));
        start();
        assertEquals("200 one", get(port, "/one"));
        host.unregister("/one");
        assertTrue(get(port, "/one").startsWith("404 "));
        // Only "one" has been destroyed, which shows that withdrawing one servlet leaves "two"
        // running.
        assertEquals(Set.of("one"), destroyed);
        assertEquals("200 two", get(port, "/two"));
        // The path can be registered again after it was withdrawn.
        host.register("/one", text("again"));
        assertEquals("200 again", get(port, "/one"));
    }

    @Test
    void newConfigurationRestartsOnNewPortWithServlets() throws Exception {
        host.register("/hello", text("hello"));
        start();
        final int newPort = freePort();
        host.configure(config(newPort));
        assertEquals("200 hello", get(newPort, "/hello"));
        assertThrows(ConnectException.class, () -> get(port, "/hello"));
        // There are two commits: one from start and one from the restart on the new port.
        assertEquals(2, commits.get());
    }

    @Test
    void stopClosesPortAndStopsListeningToRegistry() throws Exception {
        start();
        host.stop();
        assertThrows(ConnectException.class, () -> get(port, "/"));
        // Host.register calls listeners on this thread. If the component were still subscribed and
        // called getServletInfo, the AssertionError would fail the test.
        host.register("/late", new HttpServlet() {
            @Override
            public String getServletInfo() {
                throw new AssertionError("the stopped component still listens to the registry");
            }
        });
    }

    @Test
    void logsEachRequestInExtendedNcsaFormat() throws Exception {
        start();
        // The request log is read from System.err, so the stream is swapped and restored in
        // finally to keep later tests on the real stream.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, UTF_8));
        try {
            get(port, "/logged");
            // This polls for up to 50 × 100 ms, five seconds, in case the log line appears after
            // the response has returned.
            for (int i = 0; i < 50 && !log.toString(UTF_8).contains("/logged"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
        }
        // (?s) lets .* cross line breaks. The status is 404 because nothing is registered at
        // /logged. "Java/" is HttpURLConnection's default User-Agent.
        assertTrue(log.toString(UTF_8).matches("(?s).*RequestLog - 127.0.0.1 - - \\[.+] \"GET /logged HTTP/1.1\" 404 \\d+ \"-?\" \"Java/.*"), log.toString(UTF_8));
    }

    private void start(final String... keyValues) throws Exception {
        host.configure(config(port, keyValues));
        host.start();
    }

    private static Map<String, String> config(final int port, final String... keyValues) {
        // The map is a HashMap copy because Map.of is immutable. A "port" pair among keyValues
        // overrides this entry.
        final Map<String, String> values = new HashMap<>(Map.of(PID + ".port", String.valueOf(port)));
        // keyValues alternate key and value. For example, (8080, "nthreads", "6") gives
        // {PID.port=8080, PID.nthreads=6}. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(PID + "." + keyValues[i], keyValues[i + 1]);
        }
        return values;
    }

    private HttpServlet text(final String text) {
        return new HttpServlet() {
            @Override
            protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
                resp.getWriter().print(text);
            }

            @Override
            public void destroy() {
                // Records which servlet instance was torn down, for
                // withdrawnServletIsStoppedAndOthersStay.
                destroyed.add(text);
            }
        };
    }

    /** Status and plain-text body of a GET request, as "200 body". */
    private static String get(final int port, final String path) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) URI.create("http://127.0.0.1:" + port + path).toURL().openConnection();
        // The error page is requested as plain text, which the exact string expected by
        // errorPagesAndServerHeaderFollowConfiguration relies on.
        connection.setRequestProperty("Accept", "text/plain");
        // A refused connection surfaces here as ConnectException, which the restart and stop tests
        // expect.
        final int status = connection.getResponseCode();
        // Statuses of 400 or above have their body on the error stream rather than the input
        // stream.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), UTF_8);
        }
    }

    private String server() throws IOException {
        // Gives null when the response carries no Server header.
        return URI.create("http://127.0.0.1:" + port + "/").toURL().openConnection().getHeaderField("Server");
    }

    private static int freePort() {
        // Port 0 asks the operating system for any free port. The socket closes on return so the
        // component can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
