/*
 * Checks that a config-version header exchanged with an ordinary API call makes a cloud config
 * client fetch a newer config. The client's area host is read from checkUrl, which starts empty,
 * so the client's start finishes without reaching a check server. Once checkUrl points at the
 * local config server, one request goes through a HeyCenter holding ConfVersionRequestProvider and
 * ConfVersionResponseHandler. That request sends the client's version, and the server's reply
 * announces version 1, which leads to the update. A forced checkUpdate then picks up version 2
 * without any header.
 */
package app.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cloudconfig.adapter.CloudConfig;
import app.cloudconfig.adapter.CloudConfigTest;
import app.cloudconfig.adapter.CloudConfigTest.HostService;
import app.cloudconfig.adapter.Env;
import app.cloudconfig.adapter.api.AreaHost;
import app.common.LogLevel;
import app.common.Logger;

import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfVersionHeaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by CloudConfigTest.listen and drained in order by CloudConfigTest.expect.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    /**
     * Volatile so that a write on the test thread is seen by whichever thread the client calls
     * getHost on.
     */
    private volatile String checkUrl = "";

    @Test
    public void versionHeaderAndForcedCheckFetchTheNewerConfig() throws Exception {
        // Try-with-resources closes both local servers even when an assertion fails.
        try (ConfigServer config = new ConfigServer(); LocalServer api = new LocalServer()) {
            CloudConfig client = new CloudConfig.Builder().setProductId("conf-ver").setEnv(Env.TEST)
                    .setAreaHost(new AreaHost() {
                        @Override
                        public void attach(CloudConfig cloudConfig) {
                        }

                        // Read on each call rather than captured at build time, so changing
                        // checkUrl later redirects the client's checks.
                        @Override
                        public String getHost() {
                            return checkUrl;
                        }
                    })
                    .setServices(service -> new Pair<>("hosts", 1), HostService.class).build(context);
            // With no server yet, the start fails the config without a check.
            for (int i = 0; client.getConfigTrace("hosts").getStatus() != 200 && i < 500; i++) Thread.sleep(10);
            // Attached only after the start-up status has been waited for; the first state the
            // test then expects is the version 1 update.
            CloudConfigTest.listen(client, states);
            // From here on, checks reach the local server's check endpoint.
            checkUrl = config.url("/v2/checkUpdate");
            config.put("hosts", 1, 1, CloudConfigTest.hostsDb(context, "CN", "a.example"));

            HeyCenter center = new HeyCenter(context, new Logger(LogLevel.LEVEL_VERBOSE));
            // Adds TAP-APP-CONF-VER to each request from the client's known versions.
            center.addRequestHeaderHandle(new ConfVersionRequestProvider(client));
            // Reads the same header on responses; a version above the client's own triggers the
            // fetch seen as "updated hosts 1".
            center.addResponseHeaderInterceptors(new ConfVersionResponseHandler(client, center, "conf-ver"));
            api.responseHeaders.add("TAP-APP-CONF-VER", "conf-ver:1");
            // Every host resolves to loopback, so the made-up host reaches the local API server.
            OkHttpClient http = new OkHttpClient.Builder().dns(host -> Collections.singletonList(InetAddress.getByName("127.0.0.1"))).heyCenter(center).build();
            http.newCall(new Request.Builder().url(api.url("api.test")).build()).execute().body.string();
            // The value is the product id and version 0, since no hosts config has been loaded
            // yet.
            assertEquals("conf-ver:0", api.requestHeaders.get(0).getFirst("TAP-APP-CONF-VER"));
            CloudConfigTest.expect(states, "updated hosts 1");

            // Version 2 is published with no API call announcing it, so only the forced check
            // below can find it.
            config.put("hosts", 1, 2, CloudConfigTest.hostsDb(context, "CN", "c.example"));
            assertTrue(client.checkUpdate(true));
            CloudConfigTest.expect(states, "updated hosts 2");
            // The service built from the config now returns the host from version 2, not
            // a.example.
            assertEquals("c.example", client.getService(HostService.class).hosts("", "cn").get(0).name);
        }
    }
}
