package io.telmeto.sdk;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs the stand-in config server (stubs/telmeto-server, its jar named by the system
 * property stub.jar) as a child process on a free port, and points the SDK at it through
 * io.telmeto.host. It is stopped when the tests' JVM ends.
 */
public final class StubServer {
    private static int port;
    private static Process process;

    private StubServer() {
    }

    public static synchronized void start() {
        if (port == 0) {
            port = freePort();
            Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        }
        String java = System.getProperty("java.home") + "/bin/java";
        try {
            process = new ProcessBuilder(java, "-jar", System.getProperty("stub.jar"), "--server.port=" + port)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")))
                    .start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("io.telmeto.host", "localhost:" + port);
        awaitPing();
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /**
     * Stops the server and starts it again on the same port, with its data as shipped.
     */
    public static void restart() {
        stop();
        start();
    }

    /**
     * An edit made in the config server's web app: POST /api/web/topic. Returns the HTTP status.
     */
    public static int webEdit(String topic, String json) {
        try {
            HttpURLConnection conn = open("/web/" + topic, "POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void awaitPing() {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (open("/ping", "HEAD").getResponseCode() == 204) {
                    return;
                }
            } catch (IOException notYet) {
                // still starting
            }
            try {
                TimeUnit.MILLISECONDS.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new IllegalStateException("The stand-in server did not answer on port " + port);
    }

    private static HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://localhost:" + port + "/api" + path).openConnection();
        conn.setRequestMethod(method);
        return conn;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
