package app.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.common.Components.DnsReporter;
import app.common.Components.FailureReportSwitch;
import app.common.LogLevel;
import app.common.Logger;
import app.common.model.DnsType;
import app.common.model.RequestExtra;
import app.common.model.TriState;
import app.net.core.ErrorKind;
import app.net.core.model.NetworkType;
import app.net.interceptor.Interceptor;
import app.net.interceptor.LookupInterceptor;

import com.heytap.nearx.okhttp3.Dns;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.tap.SpeedLimitManager;
import com.heytap.nearx.tap.SpeedLimiter;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatConfig;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.retry.RetryProcessor;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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
    /**
     * Created per test instance; its constructor can throw IOException, which is why the test
     * constructor declares it.
     */
    private final LocalServer server = new LocalServer();
    private final HeyCenter center = new HeyCenter(RuntimeEnvironment.getApplication(), new Logger(LogLevel.LEVEL_VERBOSE));
    private final Dns loopback = host -> Collections.singletonList(InetAddress.getByName("127.0.0.1"));
    private final List<String> reports = new ArrayList<>();
    private final List<String> lookups = new ArrayList<>();
    /**
     * Wraps the loopback DNS and logs each host, so tests can count how many lookups each call
     * made.
     */
    private final Dns counting = host -> {
        lookups.add(host);
        return loopback.lookup(host);
    };

    public HttpStackTest() throws IOException {
    }

    @After
    public void stop() {
        server.close();
        // The limiter lives on a shared singleton, so the limit set by speedLimitPacesTheBody
        // would otherwise carry into later tests.
        SpeedLimitManager.Companion.getInstance().setLimiter(new SpeedLimiter(0));
    }

    /**
     * Speed limiting is switched on per client, so one test can compare a limited and an unlimited
     * client under the same limiter.
     */
    private OkHttpClient client(boolean speedLimit) {
        return new OkHttpClient.Builder().dns(loopback).heyCenter(center).enableSpeedLimit(speedLimit).build();
    }

    /**
     * Reads the body before returning, so the whole exchange has finished and end-of-call events
     * have fired.
     */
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
                // Records host and URL, then proceeds, so the wrapped DNS still answers.
                seen.add(chain.request().address().host() + " " + chain.request().url());
                return chain.proceed(chain.request());
            }
        });
        assertEquals(200, get(client(false), request(server.url("api.test"))).code);
        // A single entry: the call ran the lookup chain once.
        assertEquals(Collections.singletonList("api.test " + server.url("api.test")), seen);

        DnsStub stub = (DnsStub) DnsStub.wrap(loopback, center);
        Request noHttpDns = request(server.url("other.test"));
        noHttpDns.tag(RequestExtra.class).setUseHttpDns(false);
        // The request has HTTP DNS turned off, so the stub skips the center's chain and asks the
        // wrapped DNS directly.
        stub.configure(80, noHttpDns);
        assertEquals("127.0.0.1", stub.lookup("other.test").get(0).getHostAddress());
        // The stub records that the answer came from local DNS, and seen stays at one entry
        // because the interceptor never ran.
        assertEquals(DnsType.TYPE_LOCAL.getValue(), stub.getDnsType());
        assertEquals(1, seen.size());
    }

    @Test
    public void headerProvidersAndResponseHeaderInterceptorsSeeTheCall() throws Exception {
        // An empty value removes that header from the request, as the X-Drop assertion below
        // shows.
        center.addRequestHeaderHandle(url -> Map.of("X-Conf", "p1:3", "X-Drop", ""));
        List<String> seen = new ArrayList<>();
        // The interceptor gets the URL and a getter for response headers.
        center.addResponseHeaderInterceptors((url, headerGet) -> seen.add(url + " " + headerGet.invoke("X-Gslb")));
        server.responseHeaders.add("X-Gslb", "cmd");
        get(client(false), new Request.Builder().url(server.url("api.test")).header("X-Drop", "v").build());
        assertEquals("p1:3", server.requestHeaders.get(0).getFirst("X-Conf"));
        assertNull(server.requestHeaders.get(0).getFirst("X-Drop"));
        assertEquals(Collections.singletonList(server.url("api.test") + " cmd"), seen);
    }

    @Test
    public void failuresAreReportedOnlyWhenTheSwitchIsOn() throws Exception {
        // An array, so the lambda below can read a value the test changes later.
        boolean[] enabled = {false};
        List<String> dnsReports = new ArrayList<>();
        center.regComponent(FailureReportSwitch.class, () -> enabled[0]);
        // onConnectResult goes to reports and reportResult to dnsReports; resolveFlags returns 0
        // and evictHost does nothing.
        center.regComponent(DnsReporter.class, new DnsReporter() {
            @Override
            public void onConnectResult(String host, Integer port, String connIp, boolean success, String errorMsg) {
                reports.add(host + ":" + port + " " + connIp + " " + success + " " + errorMsg);
            }

            @Override
            public void reportResult(String url, String ip, int errno, boolean detail, boolean httpSuccess, String error) {
                dnsReports.add(ip + " " + detail + " " + httpSuccess + " " + error);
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
        // The 503 call made no connect report while the switch was off.
        assertTrue(reports.isEmpty());
        enabled[0] = true;
        get(client, request(server.url("api.test")));
        int port = server.server.getAddress().getPort();
        // Format is "host:port ip success message"; the message names the response code.
        assertEquals("api.test:" + port + " 127.0.0.1 false rsp code 503", reports.get(0));
        server.code = 200;
        get(client, request(server.url("api.test")));
        assertEquals("api.test:" + port + " 127.0.0.1 true rsp code 200", reports.get(1));
        server.close();
        // With the server closed, the connect fails and is reported with the exception's class
        // name.
        assertThrows(ConnectException.class, () -> get(client, request(server.url("api.test"))));
        assertTrue(reports.get(2).contains(" 127.0.0.1 false java.net.ConnectException"));
        assertEquals("127.0.0.1 true true ", dnsReports.get(0));
        // The report at index 3 carries the connect exception, with detail and httpSuccess both
        // false.
        assertTrue(dnsReports.get(3).startsWith("127.0.0.1 false false java.net.ConnectException"));
    }

    @Test
    public void speedLimitPacesTheBody() throws Exception {
        // A 48 KiB body under a limiter built with 96 * 1024 must make the limited client more
        // than three times slower than the unlimited one.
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
    public void callEventsBecomeAStatEventForTheStatisticCallback() throws Exception {
        List<Map<String, String>> events = new ArrayList<>();
        List<ErrorKind> kinds = new ArrayList<>();
        center.addEventReporter((kind, tags, args) -> kinds.add(kind));
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("stat", 0);
        // The stat helper passes each finished call's map to the callback, which collects it in
        // events.
        center.regComponent(HttpStatHelper.class, new HttpStatHelper(center,
                new HttpStatConfig(true, 100, (context, appCode, category, event, map) -> events.add(map)), sp));
        OkHttpClient client = client(false);
        get(client, request(server.url("api.test") + "path"));
        Map<String, String> ok = events.get(0);
        assertEquals("api.test /path 200 true HTTP_1_1 127.0.0.1", ok.get("host") + " " + ok.get("path") + " "
                + ok.get("code") + " " + ok.get("success") + " " + ok.get("protocols") + " " + ok.get("ip"));
        // Each timing field holds one comma-separated entry, because a single attempt was made.
        for (String key : List.of("dnsTimes", "connectTimes", "requestTimes", "responseHeaderTimes")) {
            assertEquals(key, 1, ok.get(key).split(",").length);
        }
        // Call events arrive in order: CALL_START first and CALL_END last, with DNS, connection
        // and header events in between.
        assertEquals(ErrorKind.CALL_START, kinds.get(0));
        assertTrue(kinds.containsAll(List.of(ErrorKind.DNS_END, ErrorKind.CONNECTION_ACQUIRED, ErrorKind.RESPONSE_HEADER_END)));
        assertEquals(ErrorKind.CALL_END, kinds.get(kinds.size() - 1));

        server.close();
        assertThrows(ConnectException.class, () -> get(client, request(server.url("api.test"))));
        Map<String, String> failed = events.get(1);
        // A call that never got a response records success false and "0" for responseHeaderTimes.
        assertEquals("false 0", failed.get("success") + " " + failed.get("responseHeaderTimes"));
        assertTrue(failed.get("error"), failed.get("error").contains("ConnectException"));
        assertEquals(ErrorKind.CALL_FAILED, kinds.get(kinds.size() - 1));
        // A helper whose config has 0 as its second argument and no callback returns null from
        // callStart.
        assertNull(new HttpStatHelper(center, new HttpStatConfig(true, 0, null), sp).callStart("h", "/", NetworkType.DEFAULT));
    }

    @Test
    public void a399IsResentOnceToTheRetryIpAndA389Once() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().dns(counting).heyCenter(center).build();
        server.responseHeaders.add("TAP-RETRY-IP", "127.0.0.1");
        // One 399 is queued; after it, the server answers 200.
        server.codes.add(399);
        assertEquals(200, get(client, request(server.url("api.test"))).code);
        // Only the resend carries MAX-RETRY, together with the failed IP as Last-Ip and the
        // server's TAP-RETRY-IP.
        assertNull(server.requestHeaders.get(0).getFirst("MAX-RETRY"));
        Headers resent = server.requestHeaders.get(1);
        assertEquals("TRUE 127.0.0.1 127.0.0.1", resent.getFirst("MAX-RETRY") + " " + resent.getFirst("Last-Ip")
                + " " + resent.getFirst("TAP-RETRY-IP"));
        // Both sends used one lookup, since the resend goes to the IP named in the response.
        assertEquals(1, lookups.size());
        server.code = 399;
        // When every response is 399, one resend is made and then the call fails with
        // UnknownHostException: two more requests, four in total.
        assertThrows(UnknownHostException.class, () -> get(client, request(server.url("api.test"))));
        assertEquals(4, server.requestHeaders.size());
        server.code = 389;
        // A 389 is also resent once, and the second 389 reaches the caller: six requests in total.
        assertEquals(389, get(client, request(server.url("api.test"))).code);
        assertEquals(6, server.requestHeaders.size());
    }

    @Test
    public void redirectSwitchPerRequestAndConnectRetriesUpToTheHostLimit() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().dns(counting).heyCenter(center).build();
        server.responseHeaders.add("Location", "/next");
        // Two 302s to /next are queued, one for each call below.
        server.codes.addAll(List.of(302, 302));
        Request noFollow = request(server.url("api.test"));
        noFollow.tag(RequestExtra.class).setFollowRedirects(TriState.FALSE);
        // With follow-redirects off for this request only, the 302 is returned as is.
        assertEquals(302, get(client, noFollow).code);
        // By default the 302 is followed to /next, which answers 200.
        assertEquals(200, get(client, request(server.url("api.test"))).code);

        RetryProcessor retry = new RetryProcessor("product");
        // Allows two retries for down.test, so a failing connect is tried three times and each
        // attempt looks the host up again.
        retry.setRetryTimes("down.test", 2);
        center.regComponent(RetryProcessor.class, retry);
        server.close();
        lookups.clear();
        assertThrows(ConnectException.class, () -> get(client, request(server.url("down.test"))));
        assertEquals(List.of("down.test", "down.test", "down.test"), lookups);
        assertThrows(ConnectException.class, () -> get(client, request(server.url("api.test"))));
        // api.test has no retry count set, so its failed connect adds a single lookup.
        assertEquals(4, lookups.size());
    }
}
