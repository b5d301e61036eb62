/*
 * Resolves the IP addresses of one host through an HTTP DNS endpoint and keeps them in a RAM map
 * keyed by host plus carrier, which is filled once from the database. lookup runs one fetch at a
 * time on the instance monitor and counts callers under a separate lock, so isBusy can answer
 * without waiting. fetchDnsList tries the RAM cache first, then honours onlyCache and a 60,000 ms
 * gap between server requests. Only after those checks does it send a signed request from
 * buildDnsRequest, whose response parseExtDns turns into IpInfo entries. A non-empty result is put
 * in RAM and saved to the database on the io executor.
 */
package app.httpdns.allnet

import app.common.Components.IUrlParse
import app.common.Logger
import app.common.model.DnsType
import app.net.util.Clock
import app.net.util.NetUtil
import app.common.util.SignUtil
import app.httpdns2.DnsDatabase
import com.heytap.httpdns.serverHost.DnsRequest
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerHostConfig
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.nearx.taphttp.core.HeyCenter
import java.util.Collections
import okhttp3.httpdns.IpInfo
import org.json.JSONObject

/**
 * One instance serves one host; ramCache, cacheLoaded and lastRequestTime are touched only while
 * the instance monitor is held by lookup or clearRamCache.
 */
class AllnetDnsResolver(
    private val host: String,
    private val env: DnsDatabase.HttpDnsRequest,
    private val deviceResource: DnsDatabase.DeviceResource,
    private val database: DnsDatabase
) {
    /**
     * ret starts at -1, so an empty body or any parse failure leaves the result unsuccessful.
     */
    private data class ExtDnsResult(
        var ret: Int = -1,
        var msg: String? = null,
        var version: Int = 0,
        val list: MutableList<IpInfo> = ArrayList(),
        var white: Boolean = false,
        var black: Boolean = false,
        var ecFilter: Boolean = false
    ) {
        val isSuccess: Boolean get() = ret == 200
    }

    private val logger: Logger by lazy { deviceResource.logger() }
    private val ioExecutor by lazy { deviceResource.ioExecutor() }
    private val deviceInfo by lazy { deviceResource.deviceInfo() }
    /**
     * When no IUrlParse service is registered, buildDnsRequest gets no parsed url and passes a
     * null requestUrl to NetUtil.encode.
     */
    private val httpUrl: IUrlParse? by lazy {
        HeyCenter.getService(IUrlParse::class.java)
    }

    private val requestClient: DnsServerClient by lazy {
        DnsServerClient(
            env,
            logger,
            null,
            ServerHostConfig.Builder.build(env)
        )
    }

    private val lock = Any()
    private val ramCache = LinkedHashMap<String, List<IpInfo>>()
    private var cacheLoaded = false
    private var lastRequestTime = 0L
    /**
     * Guarded by lock rather than the instance monitor, so isBusy does not block behind a lookup
     * in progress.
     */
    private var activeRequests = 0

    /**
     * ret and version are required, since getInt throws when they are missing, and the throw is
     * caught below; result, ip and the flags are optional.
     */
    private fun parseExtDns(domain: String, body: String?): ExtDnsResult {
        val result = ExtDnsResult()
        if (body.isNullOrEmpty()) {
            result.msg = "empty body"
            return result
        }
        try {
            val json = JSONObject(body)
            result.ret = json.getInt(retKey)
            result.version = json.getInt(versionKey)
            if (json.has(errmsgKey)) {
                result.msg = json.getString(errmsgKey)
            }
            if (json.has(resultKey)) {
                val resultObj = json.getJSONObject(resultKey)
                val ttl = resultObj.getInt(ttlKey)
                require(ttl > 0) { "Error: ttl <= 0" }
                val ips = if (resultObj.has(ipKey)) resultObj.getString(ipKey) else null
                if (!ips.isNullOrEmpty()) {
                    // The split keeps inner empty pieces and drops only trailing ones; for
                    // example, "a,,b," becomes "a", "" and "b", and the empty piece is skipped
                    // below.
                    ips.split(",").dropLastWhile { it.isEmpty() }.forEach { ip ->
                        if (domain.isNotEmpty()) {
                            val ipInfo = IpInfo(
                                host = domain,
                                dnsType = DnsType.TYPE_HTTP_ALLNET.value(),
                                ttl = ttl.toLong(),
                                carrier = deviceInfo.carrier(),
                                ip = ip
                            )
                            // Entries that are already expired when built, and empty pieces, are
                            // left out, so a body whose IPs are all dropped gives an empty list
                            // even with ret 200.
                            if (ip.isNotEmpty() && !ipInfo.isExpire) {
                                result.list.add(ipInfo)
                            }
                        }
                    }
                }
                if (resultObj.has(whiteKey)) result.white = resultObj.getBoolean(whiteKey)
                if (resultObj.has(blackKey)) result.black = resultObj.getBoolean(blackKey)
                if (resultObj.has(ecFilterKey)) result.ecFilter = resultObj.getBoolean(ecFilterKey)
            }
        } catch (t: Throwable) {
            // A throw after some IPs were added leaves them in list, but ret -1 makes isSuccess
            // false, so onResponse discards them.
            result.ret = -1
            result.msg = t.message
            logger.warn(logTag, "parse ext dns data $result")
        }
        return result
    }

    private fun buildDnsRequest(
        url: String,
        domain: String,
        appId: String,
        appSecret: String
    ): DnsRequest<List<IpInfo>> {
        val parsedUrl = httpUrl?.parse(url)
        var requestUrl: String? = null
        if (parsedUrl != null) {
            // Default ports are left out of the uri
            val portSuffix = if ((parsedUrl.scheme() == "http" && parsedUrl.port() == 80) ||
                (parsedUrl.scheme() == "https" && parsedUrl.port() == 443)
            ) {
                ""
            } else {
                ":${parsedUrl.port()}"
            }
            requestUrl = "${parsedUrl.scheme()}://$domain$portSuffix"
        }
        val uri = NetUtil.encode(requestUrl)
        val request = DnsRequest<List<IpInfo>>(ServerApi.extDns.path(), false)
        // A null or empty list is not accepted as a valid entry.
        request.setEntryValidator { !it.isNullOrEmpty() }
        // The list is used only when both the HTTP response and the body's ret (200) succeed; any
        // other case maps to an empty list.
        request.onResponse { response ->
            val parsed = if (response?.isSuccess() == true) {
                parseExtDns(domain, response.body())
            } else {
                null
            }
            if (parsed?.isSuccess == true) parsed.list else emptyList()
        }
        // The same ts goes into the signature and into the ts param, so the server can rebuild the
        // signed text; appSecret is only signed and never sent as a param.
        val ts = Clock.now().toString()
        val signSource = "appId=$appId&appSecret=$appSecret&dn=$domain&ts=$ts"
        val sign = SignUtil.sign(signSource)
        request.addParam("dn", domain)
        request.addParam("ts", ts)
        request.addParam("appId", appId)
        request.addParam("sign", sign)
        request.addParam("uri", uri)
        request.addParam("f", "json")
        return request
    }

    private fun fetchDnsList(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        val carrier = deviceInfo.carrier()
        // The flag is set before the read, so if readIpInfoMap throws, the database is not read
        // again on later calls.
        if (!cacheLoaded) {
            cacheLoaded = true
            val dbEntry = database.readIpInfoMap(DnsType.TYPE_HTTP_ALLNET)
            ramCache.putAll(dbEntry)
            logger.info(
                logTag,
                "getDnsListImpl. read from db to cache. host:$host," + dbEntry + ",carrier:" + carrier
            )
        }

        // host and carrier are joined with no separator.
        val key = host + carrier
        // The cached list is copied, so callers get a list they can change without touching
        // ramCache. The copy is registered below when it is filled.
        var cached: MutableList<IpInfo>? = ramCache[key]?.let { ArrayList(it) }
        // An empty cached list counts as a miss and falls through to the server request.
        if (cached != null && cached.isNotEmpty()) {
            logger.info(logTag, "getDnsListImpl. got ram cache for host:$host, carrier:$carrier")
            return cached
        }
        if (onlyCache) {
            logger.info(logTag, "getDnsListImpl. return for only cache. host:$host, carrier:$carrier")
            return null
        }
        // lastRequestTime is set after every server call, whether it failed or not, so any request
        // within 60,000 ms of the last one returns null instead of retrying.
        if (Clock.now() - lastRequestTime < 60_000) {
            logger.info(
                logTag,
                "getDnsListImpl. return for req gap less than 60_000 ms. host:$host, carrier:$carrier"
            )
            return null
        }

        logger.info(logTag, "getDnsListImpl. request from server. host:$host, carrier:$carrier")
        // Runs while the instance monitor is held, so other lookups and clearRamCache wait for
        // this network call.
        val dnsList = requestClient.request(buildDnsRequest(url, host, appId, appSecret))
        lastRequestTime = Clock.now()
        if (dnsList != null && dnsList.isNotEmpty()) {
            logger.info(logTag, "getDnsListImpl. store to ram. host:$host, carrier:$carrier")
            // When the key has no entry, a new list is registered before it is filled. When the
            // entry existed but was empty, its copy is registered in its place and filled.
            if (cached == null) {
                cached = ArrayList()
            }
            ramCache[key] = cached
            cached.clear()
            cached.addAll(dnsList)
            logger.info(logTag, "getDnsListImpl. store to db. host:$host, carrier:$carrier")
            // The save runs on the io executor, so the database may lag behind ramCache when this
            // method returns.
            ioExecutor.execute { database.saveIpInfoList(dnsList) }
        }
        // Callers get a read-only view of the server list; an empty list is returned as is but is
        // not cached.
        return dnsList?.let { Collections.unmodifiableList(it) }
    }

    fun lookup(
        url: String,
        onlyCache: Boolean,
        appId: String,
        appSecret: String
    ): List<IpInfo>? {
        // The count goes up before the monitor is taken, so a caller still waiting for the monitor
        // already counts as busy.
        synchronized(lock) { activeRequests++ }
        try {
            synchronized(this) {
                logger.info(logTag, "getDnsListImpl. start lookup url:$url, onlyCache:$onlyCache")
                val result = fetchDnsList(url, onlyCache, appId, appSecret)
                logger.info(logTag, "getDnsListImpl. lookup over. url:$url, onlyCache:$onlyCache")
                return result
            }
        } finally {
            synchronized(lock) { activeRequests-- }
        }
    }

    /**
     * True while any lookup is running or waiting for its turn.
     */
    fun isBusy(): Boolean = synchronized(lock) { activeRequests > 0 }

    /**
     * This takes the lookup monitor, so it waits for a lookup that is in progress. cacheLoaded
     * stays true, so the database is not read again.
     */
    fun clearRamCache() {
        synchronized(this) { ramCache.clear() }
    }

    /**
     * Names of the JSON fields read by parseExtDns, plus the log tag.
     */
    private companion object {
        private const val logTag = "AllnetDnsSub"
        private const val retKey = "ret"
        private const val errmsgKey = "errmsg"
        private const val versionKey = "version"
        private const val resultKey = "result"
        private const val ipKey = "ip"
        private const val ttlKey = "ttl"
        private const val whiteKey = "white"
        private const val blackKey = "black"
        private const val ecFilterKey = "ecFilter"
    }
}
