// Stand-in for the cloud config server (outside this project): a JDK HttpServer on the loopback address, port 0, serving signed configs built from the data its user gives it.
package localserver;

import app.net.util.HexCodec;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse;
import com.heytap.nearx.cloudconfig.bean.IoUtil;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import okio.ByteString;

/**
 * Stand-in for the cloud config server (not part of the project): a local HTTP server on the
 * loopback address, port 0, that serves the files a test or example gives it. {@link #sign} builds
 * a signed config container: [u16 0][u16 0][i32 length][i16 name length][name][i32 version]
 * [u8 type][signature][gzip(content)], where length covers name length to signature and the
 * signature is SHA1withECDSA over the gzip body, made with the test key whose public half is
 * com.heytap.env.TestEnv.cloudConfigSignatureKey(). Only this stand-in holds the private half.
 * GET /v2/checkUpdate?body=[url-safe base64 of the gzipped CheckUpdateConfigRequest] answers with
 * the gzipped CheckUpdateConfigResponse: for each requested code the version {@link #put} holds and
 * its download URL here (version -2 for a code it does not hold), and the highest version held.
 */
public final class ConfigServer implements AutoCloseable {
    private static final String TEST_PRIVATE_KEY = "3041020100301306072a8648ce3d020106082a8648ce3d0301070427302502010104208219e48dc5e9965b840561d76e7208bccd6cfd00f99f8957bb41c21b1b7911a6";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, UpdateConfigItem> configs = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** When not 0, the HTTP status of every answer (a failing server). */
    public volatile int failure;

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

    /** Holds the given version of a config (type 1 database, 2 file, 3 plugin) and serves it signed. */
    public void put(String code, int type, int version, byte[] content) throws Exception {
        String url = serve(code + "@" + version, sign(code, version, type, content));
        configs.put(code, new UpdateConfigItem(code, type, version, url, null, ByteString.EMPTY));
    }

    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = failure != 0 ? null : path.equals("/v2/checkUpdate") ? checkUpdate(exchange.getRequestURI().getRawQuery()) : files.get(path);
        exchange.sendResponseHeaders(failure != 0 ? failure : body != null ? 200 : 404, body != null ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private byte[] checkUpdate(String query) throws IOException {
        String body = "";
        for (String param : query.split("&")) {
            if (param.startsWith("body=")) body = param.substring(5);
        }
        CheckUpdateConfigRequest request = CheckUpdateConfigRequest.ADAPTER.decode(IoUtil.decompress(Base64.getUrlDecoder().decode(body)));
        List<UpdateConfigItem> items = new ArrayList<>();
        for (CheckUpdateConfigItem item : request.getItem_list()) {
            items.add(configs.getOrDefault(item.getConfig_code(), new UpdateConfigItem(item.getConfig_code(), null, -2, null, null, ByteString.EMPTY)));
        }
        int maxVersion = configs.values().stream().mapToInt(UpdateConfigItem::getVersion).max().orElse(0);
        return IoUtil.compress(CheckUpdateConfigResponse.ADAPTER.encode(new CheckUpdateConfigResponse(200, items, maxVersion, ByteString.EMPTY)));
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
