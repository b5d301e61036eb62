package app.httpdns;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.common.Components.AppService;
import app.common.Components.DnsReporter;
import app.common.Components.FailureReportSwitch;
import app.common.LogLevel;
import app.common.Logger;
import app.common.model.DnsType;
import app.common.model.RequestExtra;
import app.httpdns.allnet.AllnetDnsConfig;
import app.httpdns.allnet.AllnetHttpDnsLogic;
import app.httpdns2.DnsController;
import app.httpdns2.DnsDatabase;
import app.httpdns2.DnsDatabase.ApiEnv;
import app.httpdns2.DnsDatabase.HttpDnsConfig;
import app.httpdns2.DnsDatabase.HttpDnsRequest;
import app.httpdns2.DnsUnionManager;
import app.net.common.config.ConfigStore;
import app.net.util.IpUtils;

import com.heytap.nearx.okhttp3.Dns;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import localserver.HttpDnsServer;
import okhttp3.httpdns.IpInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    private static final HttpDnsConfig CONFIG = new HttpDnsConfig(true, List.of(), false, "app1", "1.0");
    private static final AllnetDnsConfig NO_ALLNET = new AllnetDnsConfig(false, "", "", "", null);
    private final Application app = RuntimeEnvironment.getApplication();
    private final HeyCenter center = new HeyCenter(app, new Logger(LogLevel.LEVEL_VERBOSE));
    private final DnsDatabase db = DnsDatabase.createDefault(app);
    private final HttpDnsServer server = new HttpDnsServer();
    private final List<String> localLookups = new ArrayList<>();
    /** The system DNS: every host but cdn.test is this machine. */
    private final Dns systemDns = host -> {
        localLookups.add(host);
        if (host.equals("cdn.test")) {
            throw new UnknownHostException(host);
        }
        return List.of(InetAddress.getLoopbackAddress());
    };
    /** Runs the DNS background work on the calling thread, so each step is done when it returns. */
    private final ExecutorService direct = new AbstractExecutorService() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    };

    public HttpDnsTest() throws IOException {
    }

    @Before
    public void start() {
        System.setProperty("app.httpdns.server", server.url());
        server.whiteList.add("api.test");
        server.domain("api.test", "s1", "127.0.0.1,600,10,a,b");
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty("app.httpdns.server");
    }

    /** As the center's initializer does: the switch, the controller as DNS reporter, its start-up task. */
    private DnsController controller(HttpDnsConfig config, AllnetDnsConfig allnet) {
        center.regComponent(FailureReportSwitch.class, new ConfigStore(app, center.getLogger()));
        DnsController controller = new DnsController(center, new HttpDnsRequest(ApiEnv.TEST, "CN"), config, allnet, db,
                app.getSharedPreferences("httpdns", 0), null, direct);
        center.regComponent(DnsReporter.class, controller);
        direct.execute(new ReleaseTask(controller));
        return controller;
    }

    private OkHttpClient client() {
        return new OkHttpClient.Builder().dns(systemDns).heyCenter(center).build();
    }

    private String url(String host) {
        return "http://" + host + ":" + server.port() + "/";
    }

    private int get(OkHttpClient client, String host) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url(host)).build()).execute();
        response.body.string();
        return response.code;
    }

    private List<String> lookup(String host) throws IOException {
        DnsStub stub = (DnsStub) DnsStub.wrap(systemDns, center);
        stub.configure(server.port(), new Request.Builder().url(url(host)).build());
        return stub.lookup(host).stream().map(InetAddress::getHostAddress).collect(Collectors.toList());
    }

    @Test
    public void whitelistedHostIsResolvedByHttpDnsCachedAndRefreshedWhenExpired() throws Exception {
        DnsController controller = controller(CONFIG, NO_ALLNET);
        assertEquals(200, get(client(), "api.test"));
        assertEquals(200, get(client(), "api.test"));
        assertTrue(localLookups.isEmpty());
        assertEquals(1, server.count("/getDnList"));
        String carrier = controller.getDnsSettings().getDeviceInfo().getCarrier();
        assertEquals("127.0.0.1", db.queryIpInfoList("api.test", carrier, DnsType.TYPE_HTTP).get(0).getIp());

        List<IpInfo> cached = controller.getDnsCombineLogic().getAddressInfo("api.test").getIpList();
        cached.forEach(ip -> ip.setExpire(0));
        assertEquals(200, get(client(), "api.test"));
        assertEquals(2, server.count("/getDnList"));
        assertFalse(cached.isEmpty());
        assertFalse(cached.get(0).isExpire());

        // A refresh cut short by an interrupt leaves the host free for the next refresh.
        DnsUnionManager logic = controller.getDnsCombineLogic();
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> logic.refreshDnsUnit(logic.getAddressInfo("api.test"), true, false));
        assertNotNull(logic.refreshDnsUnit(logic.getAddressInfo("api.test"), false, false));
        assertEquals(3, server.count("/getDnList"));
    }

    @Test
    public void failedIpsAreSkippedAndAHostWithNoneLeftIsRefreshed() throws Exception {
        server.domain("api.test", "s1", "127.0.0.2,600,0,a,b", "::2,600,0,a,b");
        DnsController controller = controller(CONFIG, NO_ALLNET);
        assertEquals(List.of("127.0.0.2", "0:0:0:0:0:0:0:2"), lookup("api.test"));
        controller.onConnectResult("api.test", server.port(), "127.0.0.2", false, "refused");
        assertEquals(List.of("0:0:0:0:0:0:0:2"), lookup("api.test"));
        assertEquals(1, server.count("/getDnList"));
        controller.onConnectResult("api.test", server.port(), "0:0:0:0:0:0:0:2", false, "refused");
        assertEquals(2, server.count("/getDnList"));
    }

    @Test
    public void requestsCarryRouteHeadersAndAGslbCommandIsActedOn() throws Exception {
        controller(CONFIG, NO_ALLNET);
        server.gslb("k1;force_local");
        get(client(), "api.test");
        Headers first = server.gatewayHeaders.get(0);
        assertEquals("s1", first.getFirst("TAP-SET"));
        String routeData = new String(Base64.getDecoder().decode(first.getFirst("Route-Data")), UTF_8);
        assertTrue(routeData, routeData.endsWith("\u0001app1\u00011.0"));

        get(client(), "api.test");
        Headers second = server.gatewayHeaders.get(1);
        assertNull(second.getFirst("TAP-SET"));
        assertEquals("k1", second.getFirst("TAP-GSLB-KEY"));
        assertEquals(List.of("api.test"), localLookups);
    }

    @Test
    public void otherHostsGoThroughAllnetAndItsCallbackHearsTheResult() throws Exception {
        List<String> results = new ArrayList<>();
        DnsController controller = controller(CONFIG, new AllnetDnsConfig(true, "cn", "app1", "secret",
                (context, url, ip, pending, ready, clientIp) -> results.add(url + " " + ip + " " + ready)));
        HeyCenter.addService(AppService.class, IpUtils::isIpAddress);
        assertEquals(1, controller.resolveFlags("api.test"));
        assertEquals(0, controller.resolveFlags("127.0.0.1"));
        assertEquals(1, controller.resolveFlags("cdn.test"));

        // The system DNS fails the first attempt; its retry asks the allnet server.
        server.allnet("cdn.test", "127.0.0.1", 600);
        assertEquals(200, get(client(), "cdn.test"));
        assertEquals(List.of("cdn.test"), localLookups);
        assertEquals(1, server.count("/v1/dns"));
        // Later first attempts are served from its stored answer.
        assertEquals("127.0.0.1", AllnetHttpDnsLogic.lookup("cdn.test", url("cdn.test"), true).get(0).getIp());
        assertEquals(200, get(client(), "cdn.test"));
        assertEquals(1, localLookups.size());
        assertEquals(1, server.count("/v1/dns"));
        // The client reports each allnet-resolved call at its end.
        assertEquals(List.of(url("cdn.test") + " 127.0.0.1 true", url("cdn.test") + " 127.0.0.1 true"), results);
    }

    @Test
    public void withoutAServerSettingLookupsFallBackToTheSystemDns() throws Exception {
        System.clearProperty("app.httpdns.server");
        DnsController controller = controller(new HttpDnsConfig(true, List.of("api.test")), NO_ALLNET);
        assertTrue(controller.isWhiteListed("api.test"));
        assertEquals(200, get(client(), "api.test"));
        assertEquals(List.of("api.test"), localLookups);
        assertEquals(List.of("/"), server.paths);
    }

    @Test
    public void connectFailuresReachTheControllerWhichRefreshesAHostWithoutAddresses() throws Exception {
        DnsController controller = controller(CONFIG, NO_ALLNET);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Request request = new Request.Builder().url("http://api.test:" + closedPort + "/").build();
        request.tag(RequestExtra.class).setUseHttpDns(false);
        assertThrows(ConnectException.class, () -> client().newCall(request).execute());
        // A whitelisted host gets one retry (its resolve flag), and each failed attempt refreshes it.
        assertEquals(2, server.count("/getDnList"));
        assertNotNull(controller.getDnsCombineLogic().getAddressInfo("api.test"));
    }

    @Test
    public void aNewIpListEvictsTheClientsPooledConnectionsToThatHost() throws Exception {
        DnsController controller = controller(CONFIG, NO_ALLNET);
        OkHttpClient client = client();
        get(client, "api.test");
        get(client, "api.test");
        List<Integer> ports = server.gatewayClientPorts;
        assertEquals(ports.get(0), ports.get(1));
        server.domain("api.test", "s2", "127.0.0.1,300,5,a,b");
        assertTrue(controller.refreshDnsUnit("api.test", true));
        get(client, "api.test");
        assertNotEquals(ports.get(0), ports.get(2));
    }
}
