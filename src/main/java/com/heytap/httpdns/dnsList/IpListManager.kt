/*
 * Finds a host's HTTP-DNS addresses for the device's current carrier, under the key host#carrier.
 * It reads memory first; otherwise it reads the store and puts the stored rows into memory.
 */
package com.heytap.httpdns.dnsList

import app.common.model.DnsType
import app.httpdns2.DnsDatabase
import com.heytap.httpdns.MemCache

/** The hosts' HTTP-DNS IP lists: memory first, then the store. */
class IpListManager(config: DnsDatabase.HttpDnsConfig, private val deviceResource: DnsDatabase.DeviceResource, private val db: DnsDatabase) {
    private val cache = MemCache<AddressInfo>()

    fun cache() = cache

    fun hostKey(host: String, carrier: String) = "$host#$carrier"

    fun addressInfo(host: String): AddressInfo? {
        val carrier = deviceResource.deviceInfo.carrier
        val key = hostKey(host, carrier)
        cache.get(key).firstOrNull()?.let { return it }
        val stored = db.queryIpInfoList(host, carrier, DnsType.TYPE_HTTP)
        // A host with no stored addresses gets null and no cache entry, so the next call queries
        // the store again.
        if (stored.isEmpty()) return null
        val info = AddressInfo(host, DnsType.TYPE_HTTP.value, carrier)
        info.ipList.addAll(stored)
        cache.put(key, listOf(info))
        return info
    }
}
