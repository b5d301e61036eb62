// Stand-in for the HTTP-DNS server and the app's gateway (outside this project): a JDK HttpServer on the loopback address, port 0, answering from the data its user gives it.
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers the domain-unit/IP-list, allnet and whitelist requests for the hosts it is given; every
 * other path is the gateway, which records the request headers and client ports and sends a
 * TAP-GSLB command when told to.
 */
public final class HttpDnsServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> dnLists = new ConcurrentHashMap<>();
    private final Map<String, String> allnetAnswers = new ConcurrentHashMap<>();
    private final AtomicReference<String> gslbCommand = new AtomicReference<>();
    public final Set<String> whiteList = ConcurrentHashMap.newKeySet();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<Headers> gatewayHeaders = new CopyOnWriteArrayList<>();
    public final List<Integer> gatewayClientPorts = new CopyOnWriteArrayList<>();

    public HttpDnsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The host's unit set and its "ip,ttl,weight,..." lines. */
    public void domain(String host, String unitSet, String... ipLines) {
        dnLists.put(host, unitSet + "\n" + String.join("\n", ipLines));
    }

    /** The allnet answer for the host: comma-separated IPs and their ttl in seconds. */
    public void allnet(String host, String ips, int ttl) {
        allnetAnswers.put(host, "{\"ret\":200,\"version\":1,\"result\":{\"ttl\":" + ttl + ",\"ip\":\"" + ips + "\"}}");
    }

    /** The next gateway response carries this TAP-GSLB value. */
    public void gslb(String value) {
        gslbCommand.set(value);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public int count(String path) {
        return (int) paths.stream().filter(path::equals).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        paths.add(path);
        String body;
        switch (path) {
            case "/getDnList":
                body = dnLists.getOrDefault(query.get("dn"), "");
                break;
            case "/v1/dns":
                body = allnetAnswers.getOrDefault(query.get("dn"), "{\"ret\":404,\"version\":1}");
                break;
            case "/getWhiteList":
                body = String.join("\n", whiteList);
                break;
            default:
                gatewayHeaders.add(exchange.getRequestHeaders());
                gatewayClientPorts.add(exchange.getRemoteAddress().getPort());
                String command = gslbCommand.getAndSet(null);
                if (command != null) {
                    exchange.getResponseHeaders().add("TAP-GSLB", command);
                }
                body = "ok";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
