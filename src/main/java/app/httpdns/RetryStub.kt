/*
 * Holds static, Java-callable hooks that the HTTP call pipeline uses to decide on retries, route
 * overrides, connection eviction and redirect behaviour. shouldRetry counts custom retries per
 * request through RequestTracker. Its limit is the larger of the DnsReporter and RetryProcessor
 * counts for the host. buildRetryRequest turns a 399 or 389 response into a follow-up request. For
 * 399 it stores a chosen IP in the TAP-RETRY-IP header, and selectRetryRoutes later reads that
 * header to point the routes at that IP. The RequestExtra tag carries retry399 and retry389
 * markers that limit those paths to one retry, plus TriState overrides that the redirect and
 * connection-failure checks consult before the client's own settings.
 */
package app.httpdns

import app.common.Components.DnsReporter
import app.common.model.RequestExtra
import app.common.model.TriState
import app.net.util.IpUtils
import app.net.util.NetUtil
import app.net.util.WeightedRandom

import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.okhttp3.RouteSelection
import com.heytap.nearx.okhttp3.StreamAllocation
import com.heytap.nearx.tap.CallExtensions
import com.heytap.nearx.tap.RequestTracker
import com.heytap.nearx.tap.RouteException
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.retry.RetryProcessor

import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.UnknownHostException

/**
 * Has no instance members; every helper lives in the companion object.
 */
internal class RetryStub {
    companion object {
        /**
         * check all customised retry times
         * if ture (retry number did't over limit) then retry call
         * else false call
         */
        @JvmStatic
        fun shouldRetry(
            call: Call,
            center: HeyCenter?,
            chain: Interceptor.Chain,
            e: IOException
        ): Boolean {
            // Only an exception whose message contains "connect", case-sensitive, or an
            // UnknownHostException enters the retry path; every other IOException returns false at
            // once.
            if (e.message?.contains("connect") == true || e is UnknownHostException) {
                // 记录UnknownHostException
                saveUnknownHostStat(e, center, call)
                val logger = center?.logger
                val request = chain.request()
                // The count is stored on the request by RequestTracker, so it persists across the
                // attempts of one request.
                val currentRetryTime = RequestTracker.getRetryCount(request)
                // 通过dispatcher层获取retry数量
                val dispatcherRetryCount =
                    center?.getComponent(DnsReporter::class.java)?.run {
                        val host = request.url.host()
                        resolveFlags(host)
                    }
                // 获取retryProcessor层的retry数量
                val deprecatedRetryCount = center?.getComponent(RetryProcessor::class.java)?.run {
                    val host = request.url.host()
                    retryTimes(host)
                }
                // Worked cases: dispatcher 2 and processor 1 give 2; only the processor present
                // with 3 gives 3; neither component, or a null center, gives 0, which rules out
                // any retry.
                val maxRetryTimes = when {
                    dispatcherRetryCount != null && deprecatedRetryCount != null -> Math.max(
                        dispatcherRetryCount,
                        deprecatedRetryCount
                    )
                    dispatcherRetryCount != null -> dispatcherRetryCount
                    deprecatedRetryCount != null -> deprecatedRetryCount
                    else -> 0
                }
                // With a current count of 1 and a max of 2, the count becomes 2 and true is
                // returned; on the next failure 2 is not below 2, so false is returned.
                if (currentRetryTime < maxRetryTimes) {
                    RequestTracker.setRetryCount(request, currentRetryTime + 1)
                    logger?.info(
                        "RetryStub Custom",
                        "enterRetry start ,number ${currentRetryTime + 1} of retry times , url is ${request.url}"
                    )
                    RequestTracker.startRetry(request)
                    return true
                }
            }
            return false
        }


        /**
         * 特殊Error验证
         */
        @Throws(InterruptedIOException::class, UnknownHostException::class)
        fun selectRetryRoutes(
            request: Request,
            selection: RouteSelection?,
            route: Route?
        ): RouteSelection? {
            val tag = request.tag(RequestExtra::class.java)
            val retryByResult = tag?.responseCode
            // Custom routing applies only when the tag's responseCode is 399; any other code, or a
            // request with no tag, returns null and leaves normal route selection in place.
            return if (retryByResult != 399) {
                null
            } else {
                // This header is the one buildRetryRequest sets on the follow-up request after a
                // 399.
                val hostIps = request.header("TAP-RETRY-IP")
                val params = request.tag(RequestExtra::class.java)
                    ?.retry399
                when {
                    // 已经重试
                    params != null && params.get() > 0 -> {
                        // A second 399 attempt throws instead of returning null, which ends the
                        // call instead of falling back to default routes.
                        throw InterruptedIOException("399 cant't retry more than once")
                    }
                    else -> {
                        // 标记为已经重试
                        params?.set(1)
                        val routesList = selection?.routes()
                        if (hostIps != null) {
                            // Only the first comma-separated entry is used; if it is not an IP
                            // address, the result is null.
                            val ips = hostIps.split(",")
                            ips.firstOrNull()?.let {
                                if (IpUtils.isIpAddress(it)) {
                                    var newRouteList: MutableList<Route> = ArrayList()
                                    // Every route in the existing selection is repointed at the
                                    // IP; with no selection, only the single given route is used;
                                    // if both are null the list stays empty and null is returned.
                                    if (routesList != null) {
                                        var ipRoute: Route
                                        for (netRoute in routesList) {
                                            ipRoute = resolveRoute(netRoute, it)
                                            newRouteList.add(ipRoute)
                                        }
                                    } else {
                                        if (route != null) {
                                            val ipRoute = mutableListOf(resolveRoute(route, it))
                                            newRouteList = ipRoute
                                        }
                                    }

                                    if (newRouteList.isNotEmpty()) {
                                        RouteSelection(newRouteList)
                                    } else null
                                } else null
                            }
                        } else null
                    }
                }
            }
        }

        @Throws(UnknownHostException::class)
        private fun resolveRoute(netRoute: Route, it: String): Route {
            // Only DIRECT routes are rewritten; a route through a proxy is returned unchanged,
            // because its socket address is the proxy's.
            val address = netRoute.address()
            val host = address.url().host()
            val proxy = netRoute.proxy()
            val socketAddress = netRoute.socketAddress()
            var okRoute = netRoute
            if (proxy.type() == Proxy.Type.DIRECT) {
                // For IPv4 the parsed bytes are paired with the original host name, while an IPv6
                // literal is parsed by getByName; the original port is kept in both cases.
                val ipAddress = if (IpUtils.isIpv4(it)) {
                    InetAddress.getByAddress(host, IpUtils.parseIpv4(it))
                } else {
                    if (IpUtils.isIpv6(it)) {
                        InetAddress.getByName(it)
                    } else {
                        null
                    }
                }
                okRoute = Route(
                    address, proxy,
                    InetSocketAddress(
                        ipAddress, socketAddress.port
                    )
                )
            }
            return okRoute
        }

        /**
         * 请求连接异常
         */

        @JvmStatic
        fun evictOnException(
            e: Exception,
            okHttpClient: OkHttpClient,
            streamAllocation: StreamAllocation?
        ) {
            when {
                // Evicts the connections for the stub's address on a RouteException or any
                // IOException; other exceptions leave the pool intact.
                e is RouteException || e is IOException -> {
                    streamAllocation?.run {
                        val connectionPool = okHttpClient.connectionPool()
                        // Only connections for this allocation's address are evicted; a null
                        // allocation or address does nothing.
                        address?.also { connectionPool.evict(it) }
                    }
                }
            }
        }

        /**
         * 包服务端异常
         */

        @JvmStatic
        fun evictOnServerError(
            it: Response?,
            okHttpClient: OkHttpClient,
            address: Address?
        ) {
            // Eviction needs a non-null response with code 500 or above and a known address: 503
            // evicts, 499 does not.
            if (null != it && it.code >= 500 && address != null) {
                val connectionPool = okHttpClient.connectionPool()
                connectionPool.evict(address)
            }
        }


        /**
         * if should followRedirect
         */
        @JvmStatic
        fun shouldFollowRedirects(
            request: Request,
            okHttpClient: OkHttpClient
        ): Boolean {
            // TRUE gives true and FALSE gives false; NONE maps to null inside run, so the elvis
            // falls back to the client's followRedirects, as does a request with no tag.
            return request.tag(RequestExtra::class.java)
                ?.run {
                    if (followRedirects != TriState.NONE) {
                        followRedirects == TriState.TRUE
                    } else {
                        null
                    }
                }
                ?: okHttpClient.followRedirects()
        }

        /**
         * if should followAltRedirect
         */
        @JvmStatic
        fun shouldFollowRedirectsAlt(
            request: Request,
            okHttpClient: OkHttpClient
        ): Boolean {
            // Uses the same resolution as shouldFollowRedirects, applied to followSslRedirects and
            // the client's followSslRedirects setting.
            return request.tag(RequestExtra::class.java)
                ?.run {
                    if (followSslRedirects != TriState.NONE) {
                        followSslRedirects == TriState.TRUE
                    } else {
                        null
                    }
                }
                ?: okHttpClient.followSslRedirects()
        }

        /**
         * if should RetryOnConnectionFailure
         */
        @JvmStatic
        fun shouldRetryOnConnectionFailure(
            request: Request,
            okHttpClient: OkHttpClient
        ): Boolean {
            // NONE defers to the client's retryOnConnectionFailure, and only TRUE forces true.
            val retryOnFailure = request.tag(RequestExtra::class.java)?.retryOnConnectionFailure
            return when {
                retryOnFailure == TriState.NONE -> okHttpClient.retryOnConnectionFailure()
                retryOnFailure == TriState.TRUE -> true
                else -> false
            }
        }

        /**
         * Records only for an UnknownHostException when a center is present; shouldRetry calls it
         * on every failure that enters its retry path.
         */
        private fun saveUnknownHostStat(e: IOException, center: HeyCenter?, call: Call) {
            if (e is UnknownHostException && center != null) {
                val httpStatHelper =
                    center.getComponent(HttpStatHelper::class.java)
                httpStatHelper?.also {
                    // The elvis return leaves saveUnknownHostStat entirely, so nothing is recorded
                    // unless both the call stat and the timing are present.
                    val statCall = CallExtensions.getCallStat(call) ?: return
                    val exchange = CallExtensions.getCallTiming(call) ?: return
                    it.saveHttpUnknownHostMessage(statCall, exchange)
                }
            }
        }


        /**
         * Returns the next request to send, or null to stop; only response codes 399 and 389
         * produce a request.
         */
        @JvmStatic
        fun buildRetryRequest(
            center: HeyCenter?,
            streamAllocation: StreamAllocation?,
            route: Route?,
            userResponse: Response
        ): Request? {
            val logger = center?.logger
            val request = userResponse.request()
            val code = userResponse.code()
            val dnsReporter =
                center?.getComponent(DnsReporter::class.java)
            return when (code) {
                399 -> {
                    val hostIps = userResponse.header("TAP-RETRY-IP")
                    val retryIp = pickRetryIp(hostIps)
                    val request = request.newBuilder().apply {
                        // When an IP is picked, the previous route's address goes into Last-Ip and
                        // the pick into TAP-RETRY-IP for selectRetryRoutes; MAX-RETRY is set even
                        // when no IP is picked.
                        if (!retryIp.isNullOrEmpty()) {
                            route?.socketAddress()?.address?.hostAddress?.let {
                                header("Last-Ip", it)
                            }
                            header("TAP-RETRY-IP", retryIp)
                        }
                        header("MAX-RETRY", "TRUE")
                    }
                        .build()
                    // Marking the allocation noNewStreams keeps the current connection from
                    // carrying the retry, so the retry opens a new connection.
                    streamAllocation?.noNewStreams()
                    logger?.info("RetryStub", "$code code clear the connection")
                    request
                }

                389 -> {
                    // 强制刷新ip
                    val host = request.url().host()
                    // The host's cached DNS entry is evicted before the retry decision, so it is
                    // evicted even when the retry is refused.
                    dnsReporter?.evictHost(host)
                    // tag 传递标志位
                    val tag = request.tag(RequestExtra::class.java)
                    val retry389 = tag?.retry389
                    // 只能重试一次
                    if (null != retry389 && NetUtil.intOrZero(retry389.get()) > 0) {
                        logger?.warn("RetryStub", "389 retry just only once")
                        null
                    } else {
                        // The marker is set before the request is returned, so a second 389 on the
                        // same tag returns null.
                        retry389?.set(1)
                        streamAllocation?.noNewStreams()
                        logger?.info("RetryStub", "$code code clear the connection")
                        request
                    }
                }
                else -> null
            }

        }

        /**
         * get Retry IP
         * return one ip by random
         */
        private fun pickRetryIp(hostIps: String?): String? {
            // A null or empty header gives null without splitting.
            return if (hostIps.isNullOrEmpty()) {
                null
            } else {
                // Entries that fail validation or are blank are dropped; an empty result gives
                // null, otherwise one entry is picked by index from WeightedRandom.nextIndex(size).
                hostIps?.split(",")
                    ?.filter { IpUtils.isIpAddress(it) && it.trim().isNotEmpty() }
                    ?.run {
                        if (isEmpty()) {
                            null
                        } else {
                            get(WeightedRandom.INSTANCE.nextIndex(size))
                        }
                    }
            }
        }
    }

}
