/*
 * Builds OkHttpClients from a HeyConfig and checks how the client is wired and how it behaves,
 * against a local HTTP DNS server and a local config server. The start and stop methods point the
 * client at those servers through system properties, then close the servers and clear the
 * properties. The first test checks the components and cloud configs that the client's HeyCenter
 * gets, and the headers sent on a request. The second test publishes an IPv6 strategy config and
 * checks how it filters and orders the addresses a local lookup returns. The client's log callback
 * copies each message into logs, so tests can assert on events.
 */
package app.httpdns

import app.cloudconfig.adapter.CloudConfig
import app.cloudconfig.adapter.CloudConfigTest
import app.common.Components.DnsReporter
import app.common.Components.FailureReportSwitch
import app.common.Components.IUrlParse
import app.common.LogLevel
import app.common.Logger
import app.common.model.DnsType
import app.httpdns2.DnsController
import app.httpdns2.DnsDatabase
import com.heytap.ipswitcher.config.IpConfigService
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.retry.RetryConfigService
import com.heytap.retry.RetryProcessor
import localserver.ConfigServer
import localserver.HttpDnsServer
import okhttp3.httpdns.IpInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HeyClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dnsServer = HttpDnsServer()
    private val configServer = ConfigServer()
    /**
     * Copy-on-write because the log callback can add entries from the client's background threads
     * while the test reads them.
     */
    private val logs = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        // The client finds both local servers only through these properties; stop clears them so
        // that no later test inherits them.
        System.setProperty("app.httpdns.server", dnsServer.url())
        System.setProperty("cloudconfig.host.TEST", configServer.url(""))
    }

    @After
    fun stop() {
        dnsServer.close()
        configServer.close()
        System.clearProperty("app.httpdns.server")
        System.clearProperty("cloudconfig.host.TEST")
    }

    /**
     * The whitelist feeds HttpDnsConfig, and "ipv6_cfg" names the IPv6 config the strategy test
     * publishes. The log callback records "tag: msg" and returns false.
     */
    private fun client(productId: String, whiteList: List<String> = emptyList()) = OkHttpClient.Builder().config(
        HeyConfig(
            context, LogLevel.LEVEL_VERBOSE, { _, tag, msg, _ -> logs.add("$tag: $msg"); false },
            cloudProductId = productId, apiEnv = DnsDatabase.ApiEnv.TEST, defUserAgent = "game/1.0",
            httpDnsConfig = DnsDatabase.HttpDnsConfig(true, whiteList), iPv6Config = IPv6Config(true, "ipv6_cfg")
        )
    ).build()

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, then fails with an
     * AssertionError naming what never arrived.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        for (i in 0 until 1000) if (done()) return else Thread.sleep(10)
        throw AssertionError("no $what")
    }

    @Test
    fun clientFromAConfigHasItsCenterAndCloudClient() {
        dnsServer.whiteList.add("api.test")
        dnsServer.domain("api.test", "s1", "127.0.0.1,600,10,a,b")
        val client = client("hey-client", listOf("api.test"))
        val center = client.heyCenter()
        // The URL parser is a global HeyCenter service, so it is looked up statically; the
        // explicit port 8443 survives parsing.
        assertTrue(HeyCenter.getService(IUrlParse::class.java)!!.parse("https://a.test:8443/x")!!.port() == 8443)
        assertTrue(center.getComponent(DnsReporter::class.java) is DnsController)
        assertTrue(center.getComponent(FailureReportSwitch::class.java)!!.isEnabled)
        // Retry processing is registered later than the other components, so its arrival shows the
        // cloud modules have loaded.
        waitFor("cloud modules") { center.getComponent(RetryProcessor::class.java) != null }
        // The cloud client is reached through the session of the request header provider that the
        // center holds.
        val cloud: CloudConfig = (center.reqHeaderInterceptors.first { it is ConfVersionRequestProvider } as ConfVersionRequestProvider).session
        // Each module's inner config info starts with its config id; the IPv6 one comes from
        // IPv6Config, and the trace one is empty.
        assertEquals("ipv6_cfg", cloud.innerConfigInfo(IpConfigService::class.java).first)
        assertEquals("RetryUrl", cloud.innerConfigInfo(RetryConfigService::class.java).first)
        assertEquals("", cloud.innerConfigInfo(TraceConfigService::class.java).first)

        // The whitelist arrives asynchronously, and the request below must go through HTTP DNS.
        waitFor("whitelist") { (center.getComponent(DnsReporter::class.java) as DnsController).isWhiteListed("api.test") }
        client.newCall(Request.Builder().url("http://api.test:${dnsServer.port()}/page").build()).execute().body.string()
        val headers = dnsServer.gatewayHeaders[0]
        assertEquals("game/1.0", headers.getFirst("User-Agent"))
        // Version 0, because nothing has been published for this product yet.
        assertEquals("hey-client:0", headers.getFirst("TAP-APP-CONF-VER"))
    }

    @Test
    fun cloudStrategyFiltersTheAddressesOfALookup() {
        // One ipv6_cfg entry maps each of three hosts to a strategy.
        configServer.put("ipv6_cfg", 1, 1, CloudConfigTest.hostsDb(context, "dual.test", "ipv6",
            "v4first.test", "ipv4_first", "v6first.test", "ipv6_first"))
        val center = client("ipv6-strategy").heyCenter()
        val v4 = InetAddress.getByName("10.0.0.1")
        val v6 = InetAddress.getByName("fe80::1")
        // Each local answer yields two IpInfos, the first holding the IPv4 address and the second
        // the IPv6 one.
        val local: (String) -> List<IpInfo> = { host ->
            listOf(v4, v6).map { IpInfo(host, DnsType.TYPE_LOCAL.value, inetAddressList = CopyOnWriteArrayList(listOf(it))) }
        }
        // Waits until the config has loaded; before then, dual.test still yields both entries.
        waitFor("ipv6 strategy") { center.lookup("dual.test", 80, true, "http://dual.test/", false, local)!!.size == 1 }
        // The "ipv6" strategy keeps only the IPv6 entry.
        assertEquals(v6, center.lookup("dual.test", 80, true, "http://dual.test/", false, local)!![0].inetAddressList!![0])
        // A host with no entry keeps both addresses; the assertion at the end of the test checks
        // that it is also logged as strategy_unknown.
        assertEquals(2, center.lookup("other.test", 80, true, "http://other.test/", false, local)!!.size)
        // The *_first strategies order every lookup across its entries, whatever the weighted shuffle gives.
        for (i in 0 until 24) {
            assertEquals(v4, center.lookup("v4first.test", 80, true, "http://v4first.test/", false, local)!![0].inetAddressList!![0])
            assertEquals(v6, center.lookup("v6first.test", 80, true, "http://v6first.test/", false, local)!![0].inetAddressList!![0])
        }
        assertTrue(logs.any { it.contains("event strategy_unknown") && it.contains("other.test") })
    }
}
