/*
 * A single handler serves every path. For each request it records the headers and the client's
 * port, drains the request body, copies responseHeaders, and replies with a queued code if there
 * is one, else with code. It then writes the shared body. Tests change the fields between calls,
 * while the handler runs on the server's own dispatcher thread. That is why the lists and the
 * queue are concurrent and code and body are volatile.
 */
package app.httpdns;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback HTTP server for tests: answers each request with the set headers and body, and with
 * the next queued code or else the set code.
 */
final class LocalServer implements AutoCloseable {
    final HttpServer server;
    final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();
    final List<Integer> clientPorts = new CopyOnWriteArrayList<>();
    volatile int code = 200;
    /**
     * Each queued code is used once, in FIFO order: with 503 queued and code 200, the first reply
     * is 503 and later ones are 200.
     */
    final Queue<Integer> codes = new ConcurrentLinkedQueue<>();
    volatile byte[] body = "ok".getBytes();
    final Headers responseHeaders = new Headers();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestHeaders.add(exchange.getRequestHeaders());
            clientPorts.add(exchange.getRemoteAddress().getPort());
            // The body is read to the end before replying, so a client that sends a request body
            // sees it consumed.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().putAll(responseHeaders);
            Integer next = codes.poll();
            // An empty body gives length 0, which this JDK server sends as a chunked response with
            // no bytes.
            exchange.sendResponseHeaders(next == null ? code : next, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Only the host part varies; the port is the one the OS assigned when the server was created.
     */
    String url(String host) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
