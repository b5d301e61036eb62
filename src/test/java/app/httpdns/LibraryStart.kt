package app.httpdns

import app.cloudconfig.adapter.CloudConfigTest
import app.common.Components.DnsReporter
import app.common.LogLevel
import app.httpdns2.DnsController
import app.httpdns2.DnsDatabase
import com.heytap.ipswitcher.config.IpConfigService
import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.StatisticCallback
import com.heytap.retry.RetryProcessor
import com.sun.net.httpserver.HttpServer
import localserver.ConfigServer
import localserver.HttpDnsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/**
 * The library's example on Robolectric: one client from a HeyConfig against the local HTTP-DNS and
 * config servers fetches a page by a host name only HTTP-DNS knows.
 * mvn -q test -Dtest=LibraryStart [-Dexample.host=game.example]
 */
@RunWith(RobolectricTestRunner::class)
class LibraryStart {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val host = System.getProperty("example.host", "game.example")
        // Port 0 lets the OS choose a free port, and page.address.port reads it back when the URL
        // is built.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A response length of 0 makes the JDK server send a chunked body, so the page text
            // needs no precomputed length.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("<h1>Hello from $host</h1>".toByteArray()) } }
            start()
        }
        HttpDnsServer().use { dns ->
            ConfigServer().use { config ->
                dns.whiteList.add(host)
                dns.domain(host, "unit1", "127.0.0.1,600,10,a,b")
                config.put("ipv6_cfg", 1, 1, CloudConfigTest.hostsDb(context, host, "ipv4_first"))
                config.put("RetryUrl", 1, 1, CloudConfigTest.hostsDb(context, host, "2"))
                System.setProperty("app.httpdns.server", dns.url())
                System.setProperty("cloudconfig.host.TEST", config.url(""))
                // The first callback argument is ignored; each statistics event is printed with
                // its app code, category, event and map.
                val stats = StatisticCallback { _, appCode, category, event, map -> println("== call statistics ($appCode/$category/$event): $map") }
                val client = OkHttpClient.Builder().config(
                    HeyConfig(
                        context, LogLevel.LEVEL_WARNING, cloudProductId = "example", apiEnv = DnsDatabase.ApiEnv.TEST,
                        statConfig = HttpStatConfig(true, 100, stats), iPv6Config = IPv6Config(true, "ipv6_cfg"),
                        httpDnsConfig = DnsDatabase.HttpDnsConfig(true, listOf(host))
                    )
                ).build()
                val center = client.heyCenter()
                val controller = center.getComponent(DnsReporter::class.java) as DnsController
                // Polls up to 500 × 10 ms = 5 s for the white list to load; on timeout the loop
                // just ends and the fetch goes ahead anyway.
                for (i in 0 until 500) if (controller.isWhiteListed(host)) break else Thread.sleep(10)
                val url = "http://$host:${page.address.port}/"
                println("== GET $url")
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                println("== ${response.code}: ${response.body.string()}")
                // The lambda gives an empty fallback list, and the !! throws if lookup returns
                // null, so a missing answer fails the test here.
                val ips = center.lookup(host, page.address.port, true, url, false) { emptyList() }!!.map { it.ip }
                println("== $host resolved by HTTP-DNS to $ips")
                val retries = center.getComponent(RetryProcessor::class.java)!!
                // Polls up to 1000 × 10 ms = 10 s, because retryTimes gives null until the
                // RetryUrl table has been fetched and read.
                for (i in 0 until 1000) if (retries.retryTimes(host) != null) break else Thread.sleep(10)
                // first throws NoSuchElementException if no header interceptor of this type is
                // registered; its session is the cloud-config handle.
                val cloud = (center.reqHeaderInterceptors.first { it is ConfVersionRequestProvider } as ConfVersionRequestProvider).session
                val strategies = cloud.getService(IpConfigService::class.java).strategies()
                // Empty emissions are skipped, so only a loaded strategy list is printed.
                strategies.subscribe { list -> if (list.isNotEmpty()) println("== cloud config ipv6_cfg: ${list.map { it.host + "=" + it.strategy }}") }
                println("== cloud config RetryUrl: $host may retry ${retries.retryTimes(host)} times")
            }
        }
        // Runs after both use blocks have closed the DNS and config servers; stop(0) returns
        // without waiting for open exchanges.
        page.stop(0)
        System.clearProperty("app.httpdns.server")
        System.clearProperty("cloudconfig.host.TEST")
    }
}
