package app.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.common.Components.DnsReporter;
import app.common.Components.FailureReportSwitch;
import app.common.LogLevel;
import app.common.Logger;
import app.common.model.DnsType;
import app.common.model.RequestExtra;
import app.httpdns2.DnsCallbackDispatcher;
import app.net.interceptor.Interceptor;
import app.net.interceptor.LookupInterceptor;

import com.heytap.nearx.okhttp3.Dns;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.tap.SpeedLimitManager;
import com.heytap.nearx.tap.SpeedLimiter;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {
    private final LocalServer server = new LocalServer();
    private final HeyCenter center = new HeyCenter(RuntimeEnvironment.getApplication(), new Logger(LogLevel.LEVEL_VERBOSE));
    private final Dns loopback = host -> Collections.singletonList(InetAddress.getByName("127.0.0.1"));
    private final List<String> reports = new ArrayList<>();

    public HttpStackTest() throws IOException {
    }

    @After
    public void stop() {
        server.close();
        SpeedLimitManager.Companion.getInstance().setLimiter(new SpeedLimiter(0));
    }

    private OkHttpClient client(boolean speedLimit) {
        return new OkHttpClient.Builder().dns(loopback).heyCenter(center).enableSpeedLimit(speedLimit).build();
    }

    private Response get(OkHttpClient client, Request request) throws IOException {
        Response response = client.newCall(request).execute();
        response.body.string();
        return response;
    }

    private Request request(String url) {
        return new Request.Builder().url(url).build();
    }

    @Test
    public void lookupRunsTheCenterChainAndFallsBackToTheWrappedDns() throws Exception {
        List<String> seen = new ArrayList<>();
        center.addLookupInterceptors(new LookupInterceptor() {
            @Override
            public app.net.dns.DnsResult intercept(Interceptor.Chain chain) throws java.net.UnknownHostException {
                seen.add(chain.request().address().host() + " " + chain.request().extra());
                return chain.proceed(chain.request());
            }
        });
        assertEquals(200, get(client(false), request(server.url("api.test"))).code);
        assertEquals(Collections.singletonList("api.test " + server.url("api.test")), seen);

        DnsStub stub = (DnsStub) DnsStub.wrap(loopback, center);
        Request noHttpDns = request(server.url("other.test"));
        noHttpDns.tag(RequestExtra.class).setUseHttpDns(false);
        stub.configure(80, noHttpDns);
        assertEquals("127.0.0.1", stub.lookup("other.test").get(0).getHostAddress());
        assertEquals(DnsType.TYPE_LOCAL.getValue(), stub.getDnsType());
        assertEquals(1, seen.size());
    }

    @Test
    public void headerProvidersAndResponseHeaderInterceptorsSeeTheCall() throws Exception {
        center.addRequestHeaderHandle(url -> Map.of("X-Conf", "p1:3", "X-Drop", ""));
        List<String> seen = new ArrayList<>();
        center.addResponseHeaderInterceptors((url, headerGet) -> seen.add(url + " " + headerGet.invoke("X-Gslb")));
        server.responseHeaders.add("X-Gslb", "cmd");
        get(client(false), new Request.Builder().url(server.url("api.test")).header("X-Drop", "v").build());
        assertEquals("p1:3", server.requestHeaders.get(0).getFirst("X-Conf"));
        assertNull(server.requestHeaders.get(0).getFirst("X-Drop"));
        assertEquals(Collections.singletonList(server.url("api.test") + " cmd"), seen);
    }

    @Test
    public void failuresAreReportedOnlyWhenTheSwitchIsOn() throws Exception {
        boolean[] enabled = {false};
        center.regComponent(FailureReportSwitch.class, () -> enabled[0]);
        center.regComponent(DnsReporter.class, new DnsReporter() {
            @Override
            public void onConnectResult(String host, Integer port, String connIp, boolean success, String errorMsg) {
                reports.add(host + ":" + port + " " + success + " " + errorMsg);
            }

            @Override
            public void reportResult(String url, String ip, int errno, boolean detail, boolean httpSuccess, String error) {
            }

            @Override
            public int resolveFlags(String host) {
                return 0;
            }

            @Override
            public void evictHost(String host) {
            }
        });
        server.code = 503;
        OkHttpClient client = client(false);
        get(client, request(server.url("api.test")));
        assertTrue(reports.isEmpty());
        enabled[0] = true;
        get(client, request(server.url("api.test")));
        int port = server.server.getAddress().getPort();
        assertEquals("api.test:" + port + " false rsp code 503", reports.get(0));
        server.code = 200;
        get(client, request(server.url("api.test")));
        assertEquals("api.test:" + port + " true rsp code 200", reports.get(1));
        server.close();
        assertThrows(ConnectException.class, () -> get(client, request(server.url("api.test"))));
        assertTrue(reports.get(2).startsWith("api.test:" + port + " false java.net.ConnectException"));
    }

    @Test
    public void speedLimitPacesTheBody() throws Exception {
        server.body = new byte[48 * 1024];
        SpeedLimitManager.Companion.getInstance().setLimiter(new SpeedLimiter(96 * 1024));
        long start = System.nanoTime();
        get(client(false), request(server.url("api.test")));
        long unlimited = System.nanoTime() - start;
        start = System.nanoTime();
        get(client(true), request(server.url("api.test")));
        long limited = System.nanoTime() - start;
        assertTrue("limited " + limited + " unlimited " + unlimited, limited > 3 * unlimited);
    }

    @Test
    public void ipChangeEvictsPooledConnectionsOfThatHost() throws Exception {
        OkHttpClient client = client(false);
        get(client, request(server.url("api.test")));
        get(client, request(server.url("api.test")));
        assertEquals(server.clientPorts.get(0), server.clientPorts.get(1));
        DnsCallbackDispatcher.instance.evict("other.test", Collections.singletonList("10.0.0.1"));
        get(client, request(server.url("api.test")));
        assertEquals(server.clientPorts.get(0), server.clientPorts.get(2));
        DnsCallbackDispatcher.instance.evict("api.test", Collections.singletonList("10.0.0.1"));
        get(client, request(server.url("api.test")));
        assertNotEquals(server.clientPorts.get(0), server.clientPorts.get(3));
    }
}
