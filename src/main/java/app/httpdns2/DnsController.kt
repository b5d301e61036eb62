/*
 * Builds and wires the HTTP DNS parts in its init block: device resources, the server host
 * handler, the white list manager and, only when HTTP DNS is enabled, a DnsUnionManager with its
 * lookup interceptor. It also registers request-header and response-header hooks on HeyCenter.
 * Once built, it serves as the DnsReporter: connect results update per-IP success or failure and
 * may start a background refresh, and resolveFlags picks plus or allnet resolution per host.
 * Outgoing requests get TAP-SET, GSLB and Route-Data headers, and incoming TAP-GSLB headers go to
 * GslbRouteHandler. dnsCombineLogic is null when HTTP DNS is off, so every use of it is a safe
 * call.
 */
package app.httpdns2

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.env.AppEnvironment
import app.httpdns.allnet.AllnetDnsConfig
import app.httpdns.allnet.AllnetHttpDnsLogic
import app.httpdns2.command.GslbRouteHandler
import app.common.Components.AppService
import app.common.Components.DnsReporter
import app.common.Components.FailureReportSwitch
import app.common.model.DnsType
import app.net.util.Clock
import app.net.util.NetUtil
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.IpListManager
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerHostConfig
import com.heytap.httpdns.serverHost.ServerHostHandler
import com.heytap.httpdns.whilteList.WhiteListInterceptor
import com.heytap.httpdns.whilteList.WhiteListManager
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

class DnsController(
    private val heyCenter: HeyCenter,
    private val envConfig: DnsDatabase.HttpDnsRequest,
    private val httpDnsConfig: DnsDatabase.HttpDnsConfig,
    private val allnetDnsConfig: AllnetDnsConfig,
    private val dnsDao: DnsDatabase,
    private val spConfig: SharedPreferences,
    statsCollector: AppEnvironment?,
    ioExecutor: ExecutorService?,
) : DnsReporter {
    companion object {
        /**
         * Value returned by resolveFlags for the default or allnet path, and whenever HTTP DNS is
         * disabled.
         */
        const val ALLNET_DNS_RESOLVE_FLAG = 0
        /**
         * Value returned by resolveFlags only for white-listed hosts.
         */
        const val PLUS_DNS_RESOLVE_FLAG = 1
    }

    val dnsSettings: DnsDatabase.DeviceResource
    private val serverHostHandler: ServerHostHandler?
    private val whiteListManager: WhiteListManager
    /**
     * Null whenever httpDnsConfig.enableHttpDns is false at construction.
     */
    private val dnsCombineLogic: DnsUnionManager?

    val glsbHandler: GslbRouteHandler by lazy { GslbRouteHandler(this) }

    /**
     * Only white-listed hosts are tracked. A fresh AddressInfo is used when no manager or cached
     * entry exists. An IpInfo matches when its carrier contains the current carrier and its
     * resolved addresses include connIp. A non-null port then further narrows the matches.
     * Successes set latelyIp and are saved only when markSuccess returns true. Failures are always
     * marked and saved.
     */
    override fun onConnectResult(host: String, port: Int?, connIp: String, success: Boolean, errorMsg: String) {
        if (!(isWhiteListed(host))) return
        val info = dnsCombineLogic?.getAddressInfo(host)
                ?: AddressInfo(host, DnsType.TYPE_HTTP.value, NetUtil.stringOrEmpty(dnsSettings.deviceInfo.carrier))
        val carrier = dnsSettings.deviceInfo.carrier
        val cur = NetUtil.stringOrEmpty(dnsCombineLogic?.getDnUnitSet(host))
        val mats: ArrayList<IpInfo> = ArrayList()
        info.ipList.forEach {
            val ips:List<String>? =  it.inetAddressList?.map {inetAddress->inetAddress.hostAddress }
            // Substring match, so carrier "" matches every carrier.
            if(it.carrier.contains(carrier) && ips != null && ips.contains(connIp)){
                mats.add(it)
            }
        }
        var matsFilter:ArrayList<IpInfo> = ArrayList()
        mats.forEach {
            if(port ==null || port == it.port){
                matsFilter.add(it)
            }
        }
        val changed = ArrayList<IpInfo>()
        matsFilter.forEach { ipinfo ->
            if (success) {
                info.latelyIp = ipinfo
                if (ipinfo.markSuccess()) {
                    changed.add(ipinfo)
                    dnsSettings.logger.info("HttpDnsCore", "mark ip success:$ipinfo")
                }
            } else {
                ipinfo.markFailed(1, Clock.now(), errorMsg)
                dnsSettings.logger.warn("HttpDnsCore", "mark IP failed:$ipinfo")
                changed.add(ipinfo)
            }
        }
        // This runs even when changed is empty, for example when no cached IP matched connIp.
        dnsDao.updateIpInfoList(changed)
        dnsSettings.ioExecutor.execute {
            // Checked on the IO executor after the marks above, so a failure that exhausted the
            // last usable IP triggers a refresh.
            if (!info.isAddressAvailable() && !success) {
                dnsSettings.logger.warn("HttpDnsCore", "refresh dns dnSet $cur for has not available ip info")
                // For example, with isDnUnitRequired true and no known unit set (cur is ""), the
                // refresh is skipped.
                if (!httpDnsConfig.isDnUnitRequired || cur.isNotEmpty()) {
                    dnsCombineLogic?.refreshAddress(info, false, false, false)
                }
            }
        }

    }

    /**
     * Acts only on allnet reports, identified by errno equal to TYPE_HTTP_ALLNET. It copies
     * httpSuccess into pending, detail into ready and error into clientIp, and forwards the state
     * only if allnet is enabled.
     */
    override fun reportResult(url: String, ip: String, errno: Int, detail: Boolean, httpSuccess: Boolean, error: String) {
        if (errno == DnsType.TYPE_HTTP_ALLNET.value) {
            val state = HostState()
            state.pending = httpSuccess
            state.ready = detail
            state.clientIp = error
            if (allnetDnsConfig.enabled)
                AllnetHttpDnsLogic.reportResult(allnetDnsConfig.extDnsCallback, url, ip, state)
        }
    }

    /**
     * Checks run in order. Disabled HTTP DNS gives 0. A white-listed host gives 1. An IP literal
     * gives 0. Otherwise the allnet status is used if allnet is enabled, and 0 if not. A
     * white-listed host therefore gets 1 even if it is an IP literal.
     */
    override fun resolveFlags(host: String): Int {
        if (httpDnsConfig.enableHttpDns.not()) return ALLNET_DNS_RESOLVE_FLAG
        val appService = HeyCenter.getService(AppService::class.java)
        return if (isWhiteListed(host)) {
            PLUS_DNS_RESOLVE_FLAG
        } else if (appService?.verifyAsIpAddress(host) == true) {
            ALLNET_DNS_RESOLVE_FLAG
        } else if(allnetDnsConfig.enabled){
            AllnetHttpDnsLogic.getStatus()
        }else{
            ALLNET_DNS_RESOLVE_FLAG;
        }
    }

    override fun evictHost(host: String) {
        whiteListManager.removeHost(host)
    }
    fun getWhiteListManager(): WhiteListManager {
        return whiteListManager
    }

    /**
     * Nothing happens when the response lacks a TAP-GSLB header.
     */
    fun handleGslbHeader(url: String, headerGet: (String) -> String?) {
        val gslb = headerGet("TAP-GSLB") ?: return
        glsbHandler.handleHeader(Uri.parse(url), gslb)
    }

    /**
     * The host is refreshed only if updateDomainUnit returned true. The !! runs only after the
     * safe call succeeded, so dnsCombineLogic is non-null there.
     */
    fun tryLocalDnsUnit(host: String, dnUnitSet: String, expireTime: Long, type: String, forceRefresh: Boolean): Boolean {
        return dnsCombineLogic?.updateDomainUnit(host, dnUnitSet, expireTime, type, forceRefresh) == true
                && dnsCombineLogic!!.refreshHost(host, false, true, false)
    }

    /**
     * The async branch always returns false, not the refresh outcome.
     */
    fun refreshDnsUnit(host: String, sync: Boolean): Boolean {
        return if (sync) {
            dnsCombineLogic?.refreshHost(host, false, true, true) == true
        } else {
            dnsSettings.ioExecutor.execute { dnsCombineLogic?.refreshHost(host, false, true, true) }
            false
        }
    }

    private fun isForceLocalDns(host: String): Boolean {
        // Reads a per-host flag stored under the key prefix "gslb_force_local_dns_" followed by
        // the host.
        return dnsSettings.spConfig.getBoolean("gslb_force_local_dns_" + host, false)
    }

    /**
     * Refreshes only when forced or when the manager reports it is due. In async mode the caller
     * always gets false.
     */
    fun refreshWhiteList(force: Boolean, sync: Boolean): Boolean {
        val allowed = { (force || whiteListManager.needRefresh()) && whiteListManager.refresh() }
        return if (sync) {
            allowed()
        } else {
            dnsSettings.ioExecutor.execute { allowed() }
            false
        }
    }

    fun getDnsCombineLogic(): DnsUnionManager? {
        return dnsCombineLogic
    }

    /**
     * Here sync is passed straight through as refreshHost's third argument instead of choosing a
     * thread.
     */
    fun refreshDomain(host: String, sync: Boolean): Boolean {
        return dnsCombineLogic?.refreshHost(host, false, sync, false) == true
    }

    private fun buildRouteData(): String {
        val payload = buildString {
            append("1").append("\u0001")
            append(dnsSettings.deviceInfo.province).append("\u0001")
                    .append(httpDnsConfig.country).append("\u0001")
                    .append(dnsSettings.deviceInfo.sdkVersion).append("\u0001")
                    .append(dnsSettings.deviceInfo.manufacturer).append("\u0001")
                    .append(httpDnsConfig.appId).append("\u0001")
                    .append(httpDnsConfig.appVersion)
        }
        val encoded = Base64.encode(payload.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return String(encoded, Charsets.UTF_8)
    }

    fun getServerHostHandler(): ServerHostHandler? {
        return serverHostHandler
    }

    fun buildHeaders(url: String): Map<String, String> {
        val uri = Uri.parse(url)
        val host = uri.host

        // A URL without a host gets no extra headers at all.
        if (host.isNullOrEmpty()) return emptyMap()

        val result = LinkedHashMap<String, String>()

        // TAP-SET is sent as an empty string unless a non-default unit is known. When local DNS is
        // forced for the host, TAP-SET is left out.
        if (!isForceLocalDns(host)) {
            result["TAP-SET"] = ""
            val unit = getDomainUnit(host)
            if (unit != null && unit != DomainUnitManager.defaultDnUnitSet())
                result["TAP-SET"] = unit
        }

        // Added after TAP-SET, so a GSLB header with the same name would overwrite it.
        result.putAll(glsbHandler.getHeaders(host))

        // Always set last, so it replaces any Route-Data header that came from the GSLB handler.
        result["Route-Data"] = buildRouteData()

        return result
    }

    fun isWhiteListed(host: String):Boolean {
        return whiteListManager.isInWhiteList(host)
    }

    fun getDomainUnit(host: String): String?{
        return dnsCombineLogic?.getDnUnitSet(host)
    }
    fun clearWhiteList(){
        whiteListManager.clear()
    }
    /**
     * The order matters. dnsSettings must exist before the handlers that take it, and
     * serverHostHandler must be set before the lazy client reads it. The hooks are registered
     * last, after every field is assigned.
     */
    init {
        // Throws if no FailureReportSwitch component is registered.
        val switch = heyCenter.getComponent(FailureReportSwitch::class.java)!!
        val stateResource  = heyCenter.getComponent(HttpStatHelper::class.java)
        dnsSettings = DnsDatabase.DeviceResource(heyCenter.getContext(), heyCenter.getLogger(), spConfig, switch, ioExecutor
                ?: HeyCenter.getIOExcPool())

        serverHostHandler = ServerHostHandler(envConfig, httpDnsConfig, dnsSettings, dnsDao, stateResource)


        // Built only on first read. Both managers receive this same local delegate.
        val dnsServiceClient by lazy {
            return@lazy DnsServerClient(envConfig, dnsSettings.logger,
                    statsCollector, ServerHostConfig.Builder.build(
                    envConfig,
                    serverHostHandler!!
            ))
        }
        whiteListManager = WhiteListManager(
                envConfig,
                httpDnsConfig,
                dnsSettings,
                dnsDao, dnsServiceClient, stateResource)
        // White-list loading runs in the background, so isWhiteListed may return false until it
        // finishes.
        dnsSettings.ioExecutor.execute { whiteListManager.initWhiteList(httpDnsConfig.innerWhiteList) }
        heyCenter.addLookupInterceptors(WhiteListInterceptor(whiteListManager, heyCenter.getLogger()))

        if (httpDnsConfig.enableHttpDns) {
            dnsCombineLogic = DnsUnionManager(envConfig, httpDnsConfig, dnsSettings, dnsDao, dnsServiceClient, stateResource)
            heyCenter.addLookupInterceptors(DnsCombineInterceptor(dnsCombineLogic!!, heyCenter.getLogger(), allnetDnsConfig.enabled))
            DomainUnitManager(httpDnsConfig, dnsSettings, dnsDao, stateResource)
            IpListManager(httpDnsConfig, dnsSettings, dnsDao)
        }else {
            dnsCombineLogic = null
        }
        if (allnetDnsConfig.enabled) {
            // A null ioExecutor falls back to the shared HeyCenter IO pool, the same fallback used
            // for dnsSettings.
            AllnetHttpDnsLogic.init(dnsSettings.context, allnetDnsConfig.region, allnetDnsConfig.appId, allnetDnsConfig.appSecret, ioExecutor
                    ?: HeyCenter.getIOExcPool())
        }
        heyCenter.addRequestHeaderHandle { buildHeaders(it) }
        heyCenter.addResponseHeaderInterceptors { url, headerGet -> handleGslbHeader(url, headerGet)}
    }

}
