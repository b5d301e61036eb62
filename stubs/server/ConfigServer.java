package server;

import app.net.util.HexCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the cloud config server (not part of the project): a local HTTP server on the
 * loopback address, port 0, that serves the files a test or example gives it. {@link #sign} builds
 * a signed config container: [u16 0][u16 0][i32 length][i16 name length][name][i32 version]
 * [u8 type][signature][gzip(content)], where length covers name length to signature and the
 * signature is SHA1withECDSA over the gzip body, made with the test key whose public half is
 * com.heytap.env.TestEnv.cloudConfigSignatureKey(). Only this stand-in holds the private half.
 */
public final class ConfigServer implements AutoCloseable {
    private static final String TEST_PRIVATE_KEY = "3041020100301306072a8648ce3d020106082a8648ce3d0301070427302502010104208219e48dc5e9965b840561d76e7208bccd6cfd00f99f8957bb41c21b1b7911a6";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body at /files/name and returns its URL. */
    public String serve(String name, byte[] body) {
        files.put("/files/" + name, body);
        return url("/files/" + name);
    }

    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = files.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** A config container for content, signed with the test key. */
    public static byte[] sign(String name, int version, int type, byte[] content) throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(content);
        }
        byte[] payload = gzip.toByteArray();
        Signature signature = Signature.getInstance("SHA1withECDSA");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(HexCodec.hexToBytes(TEST_PRIVATE_KEY))));
        signature.update(payload);
        byte[] sign = signature.sign();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(2 + nameBytes.length + 4 + 1 + sign.length);
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        out.writeInt(version);
        out.writeByte(type);
        out.write(sign);
        out.write(payload);
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
