package com.heytap.httpdns.domainUnit

import app.httpdns2.DnsDatabase
import app.net.util.Clock
import com.heytap.httpdns.MemCache
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The hosts' domain unit sets: memory first, then the store. */
class DomainUnitManager(
    private val config: DnsDatabase.HttpDnsConfig,
    private val deviceResource: DnsDatabase.DeviceResource,
    private val db: DnsDatabase,
    statHelper: HttpStatHelper?
) {
    private val cache = MemCache<DomainUnitEntity>()

    fun cache() = cache

    /**
     * One entry per host and augment: host a.com with augment x gives "a.com#x".
     */
    fun hostKey(host: String) = host + "#" + config.augment()

    /** The host's unexpired unit set, or null. */
    fun dnUnitSet(host: String): String? {
        val key = hostKey(host)
        // Only a store hit is cached; a miss queries the store again on every call.
        val entity = cache.get(key).firstOrNull()
            ?: db.queryDomainUnit(host, config.augment())?.also { cache.put(key, listOf(it)) }
        // An expired entry stays cached but reads as null.
        return entity?.takeIf { it.expire <= 0 || it.expire > Clock.now() }?.dnUnitSet
    }

    /** Sets the host's unit set until time; true when its IP list should be fetched again. */
    fun updateDomainUnit(host: String, dnUnitSet: String, time: Long, type: String, flag: Boolean): Boolean {
        // Compared before overwriting; an expired old set reads as null, so it counts as changed.
        val changed = dnUnitSet(host) != dnUnitSet
        val entity = DomainUnitEntity(dnUnitSet, time, host, config.augment(), deviceResource.deviceInfo.adg())
        cache.put(hostKey(host), listOf(entity))
        db.insertDomainUnit(entity)
        deviceResource.logger.info("DomainUnitManager", "unit of $host set to $dnUnitSet by $type")
        // flag forces a refetch even when the set is unchanged.
        return flag || changed
    }

    companion object {
        /** The unit set of hosts the server puts in no unit. */
        fun defaultDnUnitSet() = ""
    }
}
