/*
 * Runs a JDK HttpServer on the loopback address at a port the OS chooses, with handlers on a pool
 * of four threads. handle() registers a handler for a path prefix and returns this, so calls can
 * be chained. url() builds the address from the port actually bound. The static reply() and
 * await() serve handlers and tests. close() stops the server at once and interrupts the pool.
 */
package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP server on 127.0.0.1 (free port) that a test runs for itself; close() stops it. */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public LocalServer() throws IOException {
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(executor);
        server.start();
    }

    public LocalServer handle(String path, HttpHandler handler) {
        // The JDK matches contexts by path prefix and throws IllegalArgumentException if the same
        // path is registered twice.
        server.createContext(path, handler);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers with this status, Content-Type and body (chunked when chunked is true). */
    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body, boolean chunked) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        // The length argument 0 means chunked, -1 means no body, and otherwise a fixed length: an
        // empty, non-chunked body sends -1.
        exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Waits, at most 10 s, until the native side settles the promise (OkHttp and executor threads). */
    public static JsPromise await(JsPromise promise) {
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms because the promise is settled from other threads.
        while (!promise.settled && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so the check below fails unless
                // the promise was settled meanwhile.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!promise.settled) throw new AssertionError("promise not settled within 10 s");
        return promise;
    }

    @Override
    public void close() {
        // A delay of 0 does not wait for exchanges still in progress.
        server.stop(0);
        executor.shutdownNow();
    }
}
