package com.heytap.httpdns.whilteList

import app.httpdns2.DnsDatabase
import app.net.util.Clock
import com.heytap.httpdns.serverHost.DnsRequest
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import java.util.concurrent.CopyOnWriteArraySet

/** The hosts that take the HTTP-DNS domain-unit path: the built-in list, then the stored and the server's lists. */
class WhiteListManager(
    private val env: DnsDatabase.HttpDnsRequest,
    private val config: DnsDatabase.HttpDnsConfig,
    private val deviceResource: DnsDatabase.DeviceResource,
    private val db: DnsDatabase,
    private val client: DnsServerClient,
    statHelper: HttpStatHelper?
) {
    private val hosts = CopyOnWriteArraySet<String>()

    fun initWhiteList(innerList: List<String>?) {
        // A null built-in list adds nothing; stored hosts are added either way.
        innerList?.let { hosts.addAll(it) }
        hosts.addAll(db.queryWhiteList())
    }

    fun isInWhiteList(host: String) = hosts.contains(host)

    /** Set by a GSLB command: the host resolves through the system DNS. */
    fun isForceLocal(host: String) = deviceResource.spConfig.getBoolean("gslb_force_local_dns_$host", false)

    fun removeHost(host: String) {
        hosts.remove(host)
    }

    /** Due a day after the last refresh. */
    fun needRefresh() = Clock.now() - deviceResource.spConfig.getLong(REFRESH_TIME, 0L) > 24 * 3600 * 1000L

    /** Fetches the server's list; true when one came back. */
    fun refresh(): Boolean {
        val request = DnsRequest<List<String>>(ServerApi.whiteList.path(), true)
        // One host per line with blank lines dropped; an empty or non-2xx reply gives no list, so
        // the next host is tried.
        request.onResponse { response -> response?.takeIf { it.isSuccess() }?.body()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() } }
        request.setEntryValidator { it.isNotEmpty() }
        request.addParam("region", env.region())
        request.addParam("appId", config.appId)
        // No list leaves the hosts, the store and the refresh time as they were, so a refresh
        // stays due.
        val list = client.request(request) ?: return false
        db.saveWhiteList(list)
        hosts.addAll(list)
        // Drops every host in neither the built-in nor the new list, old stored ones included.
        hosts.retainAll((config.innerWhiteList + list).toSet())
        // Stamped only after a successful refresh.
        deviceResource.spConfig.edit().putLong(REFRESH_TIME, Clock.now()).apply()
        return true
    }

    fun clear() {
        // Built-in hosts are dropped as well until initWhiteList runs again.
        hosts.clear()
        db.saveWhiteList(emptyList())
        deviceResource.spConfig.edit().remove(REFRESH_TIME).apply()
    }

    private companion object {
        /**
         * Time of the last successful refresh; when absent it reads as 0, so needRefresh is due at
         * once. A day is 24 * 3600 * 1000 = 86,400,000 ms.
         */
        const val REFRESH_TIME = "white_list_refresh_time"
    }
}
