/*
 * Resolves a host to a list of IP entries by pairing a per-host domain-unit set with a cached IP
 * list, and refreshes both from a DNS server when needed. lookupIpList is the entry point. When a
 * unit set is cached it reads through resolveFromCache, whose code means use the list as is (0),
 * fetch synchronously and reread (1), or return expired entries and refresh in the background (2).
 * Refreshes run refreshHost → refreshAddress → refreshDnsUnit → fetchDomainUnitAndIps, and
 * saveDomainUnit and mergeIpList then write the results to the in-memory caches and the database.
 * inProgressHosts is shared across threads so that one refresh per host and carrier key runs at a
 * time.
 */
package app.httpdns2

import app.common.Logger
import app.common.model.DnsType
import app.net.util.Clock
import app.net.util.IpUtils
import app.net.util.IpWeightUtil
import app.net.util.NetUtil
import app.net.util.WeightedRandom
import app.httpdns2.DnsDatabase.DeviceResource
import app.httpdns2.DnsDatabase.HttpDnsConfig
import app.httpdns2.DnsDatabase.HttpDnsRequest
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.dnsList.DnsIndex
import com.heytap.httpdns.dnsList.IpListManager
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import com.heytap.httpdns.domainUnit.DomainUnitManager
import com.heytap.httpdns.serverHost.DnsRequest
import com.heytap.httpdns.serverHost.DnsServerClient
import com.heytap.httpdns.serverHost.ServerApi
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import okhttp3.httpdns.IpInfo
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Both managers below are built from the same dnsConfig, deviceResource and databaseHelper.
 * httpStatHelper may be null, and in that case failure reports are skipped.
 */
class DnsUnionManager(
    private val dnsEnv: HttpDnsRequest,
    val dnsConfig: HttpDnsConfig,
    val deviceResource: DeviceResource,
    val databaseHelper: DnsDatabase,
    private val dnsServiceClient: DnsServerClient,
    private val httpStatHelper: HttpStatHelper?
) {
    /**
     * Holds the per-host unit set. getDnUnitSet reads it, and saveDomainUnit writes it through its
     * cache store and the database.
     */
    private val domainUnitManager = DomainUnitManager(
        dnsConfig,
        deviceResource,
        databaseHelper,
        httpStatHelper
    )

    /**
     * Holds per-host IP lists in a cache keyed by hostKey(host, carrier). Both mergeIpList and
     * resolveFromCache write into that store.
     */
    private val ipListManager = IpListManager(
        dnsConfig,
        deviceResource,
        databaseHelper
    )

    /**
     * Lazy, so deviceResource.logger() is first called on the first log call and not during
     * construction.
     */
    private val logger: Logger by lazy {
        deviceResource.logger()
    }

    /**
     * Keys currently being refreshed. A concurrent set lets the caller thread and the IO executor
     * add and remove keys at the same time.
     */
    private val inProgressHosts = ConcurrentSkipListSet<String>()

    /**
     * Walks entries in order and stops at the first one for which resolveInetAddress returns true.
     * Only names resolved by getAllByName return true, so IPv4 and IPv6 literals never stop the
     * loop and each gets its address filled. Names after the first resolved name stay unresolved.
     */
    private fun resolveAll(list: List<IpInfo>?) {
        list?.let {
            for (info in list) {
                val isSuccess = resolveInetAddress(info)
                if (isSuccess) {
                    break
                }
            }
        }
    }

    /**
     * Prefers the cached AddressInfo for host. Without one, it builds a fresh HTTP-typed entry
     * tagged with the current device carrier.
     */
    private fun createDefaultAddressInfo(host: String): AddressInfo {
        val carrier: String = deviceResource.deviceInfo().carrier()
        return this.getAddressInfo(host) ?: AddressInfo(
            host,
            DnsType.TYPE_HTTP.value(),
            NetUtil.stringOrEmpty(carrier)
        )
    }

    /**
     * Wraps a unit-set string, taken from the first body line, with the configured augment and the
     * device adg.
     */
    private fun buildDomainUnitEntity(host: String, dnUnitSet: String): DomainUnitEntity {
        logger.info("DnsUnionLogic", "requestDnUnitSetThread success. host:$host, dnUnitSet:$dnUnitSet")
        return DomainUnitEntity(dnUnitSet, 0L, host, dnsConfig.augment(), deviceResource.deviceInfo().adg())
    }

    /**
     * Always removes the cached unit set for info.host. A non-blank set is then cached and
     * inserted into the database, while a blank one deletes the stored row. The set is returned
     * only when non-blank, so a null or blank entity yields null and refreshAddress reports
     * failure.
     */
    private fun saveDomainUnit(info: AddressInfo, entity: DomainUnitEntity?): String? {
        if (entity != null) {
            val domainUnitHostId = domainUnitManager.hostKey(info.host)
            val cacheStore = domainUnitManager.cache().store()
            cacheStore.remove(domainUnitHostId)
            if (entity.dnUnitSet.isNotBlank()) {
                cacheStore.put(domainUnitHostId, listOf(entity))
            }
            if (entity.dnUnitSet.isBlank()) {
                databaseHelper.deleteDomainUnit(info.host, dnsConfig.augment())
            } else {
                databaseHelper.insertDomainUnit(entity)
            }
        }
        return entity?.takeIf { it.dnUnitSet.isNotBlank() }?.dnUnitSet
    }

    /**
     * A null list returns null. An empty list is returned without touching the cache, so an empty
     * server answer keeps the old IPs. Otherwise the server list replaces the cached one.
     */
    private fun mergeIpList(key: String, info: AddressInfo, list: List<IpInfo>?): List<IpInfo>? {
        if (list == null) {
            return null
        }
        if (list.isNotEmpty()) {
            val curList = mutableListOf<IpInfo>()
            val cacheStore = ipListManager.cache().store()
            val oldRamIpList = cacheStore.get(key).firstOrNull() as AddressInfo?
            if (oldRamIpList != null) {
                val oldRamIpInfoList = oldRamIpList.ipList
                for (oldRamIpInfo in oldRamIpInfoList) {
                    if (!oldRamIpInfo.isFailedRecently()) {
                        continue
                    }
                    for (currentIpInfo in list) {
                        if (currentIpInfo.ip == oldRamIpInfo.ip) {
                            oldRamIpInfo.expire = currentIpInfo.expire
                            oldRamIpInfo.weight = currentIpInfo.weight
                            curList.add(oldRamIpInfo)
                        }
                    }
                }
            }
            val finalList = list.toMutableList()
            finalList.addAll(curList)
            info.ipList.clear()
            info.ipList.addAll(finalList)
            // Clearing latelyIp makes the next resolveFromCache choose its first entry from the
            // merged list.
            info.latelyIp = null
            cacheStore.put(key, listOf(info))
            databaseHelper.updateAddressInfo(info)
            logger.debug("DnsUnionLogic", "notify ${info.host} ip list change to client for evict the connection ")
            // The callback receives the host and only the IP strings sent by the server.
            DnsCallbackDispatcher.instance.evict(info.host, list.map { el -> el.ip })
            return info.ipList
        }
        return list
    }

    private fun resolveIpList(list: List<IpInfo>): List<IpInfo> {
        if (list.isEmpty()) {
            return list
        }
        val sortedList = list.filter { ip ->
            IpUtils.isIpAddress(ip.ip)
        }.toMutableList()
        val needFreshIpList = list.filter { ip ->
            !IpUtils.isIpAddress(ip.ip)
        }
        sortedList.addAll(IpWeightUtil.sortByWeight(needFreshIpList.toMutableList()) { 0 })
        resolveAll(sortedList)
        return sortedList.filter {
            !it.inetAddressList.isNullOrEmpty()
        }
    }

    // Result code: 0 = cache hit, 1 = refresh now, 2 = only expired entries, refresh in background
    private fun resolveFromCache(dnsIndex: DnsIndex, dnUnitSet: String): Triple<Int, List<IpInfo>, () -> Unit> {
        // Replaced only in the code-2 branch, where it writes the pruned list to the database. The
        // caller runs it before the background refresh.
        var asyncResult: () -> Unit = {}
        val finalList = mutableListOf<IpInfo>()
        val carrier: String = deviceResource.deviceInfo().carrier()
        val addressInfo = this.getAddressInfo(dnsIndex.host()) ?: AddressInfo(
            dnsIndex.host(), DnsType.TYPE_HTTP.value(), NetUtil.stringOrEmpty(carrier)
        )
        // latelyIp is checked against the requested port, which is 80 when DnsIndex gives none. If
        // it is usable and unexpired it is returned alone with code 0, skipping resolveIpList, so
        // its address fields stay as stored.
        addressInfo.latelyIp?.takeIf { info ->
            isUsableIp(info, dnsIndex.port() ?: 80, dnUnitSet, carrier)
        }?.let {
            val latelyIp = it

            finalList.add(latelyIp)
            if (!latelyIp.isExpire && finalList.isNotEmpty()) {
                logger.debug("DnsUnionLogic", "late Ip cache hit :$finalList")
                return Triple(0, finalList, asyncResult)
            }
        }
        // Clears an expired latelyIp so the full scan below decides the result.
        finalList.clear()
        val sameDnUnitSetList = mutableListOf<IpInfo>()
        for (info in addressInfo.ipList) {
            if (!isUsableIp(info, 0, dnUnitSet, carrier)) {
                continue
            }
            val ipInfo = IpInfo(
                info.host, info.dnsType, info.ttl, info.carrier, info.ip, dnsIndex.port() ?: 80, info.weight, info.dnUnitSet, info.failCount, info.failTime, info.failMsg, info.expire, info.inetAddress, info.inetAddressList
            )
            sameDnUnitSetList.add(ipInfo)
            for (anotherInfo in addressInfo.ipList) {
                if (matchesIp(anotherInfo, info.ip, dnsIndex.port() ?: 80, dnUnitSet, carrier)) {
                    sameDnUnitSetList.remove(ipInfo)
                }
            }
        }
        // New port-specific copies are saved to both the database and the cache so later lookups
        // match them directly.
        if (sameDnUnitSetList.size != 0) {
            addressInfo.ipList.addAll(sameDnUnitSetList)
            databaseHelper.updateAddressInfo(addressInfo)
            val hostKey = ipListManager.hostKey(addressInfo.host, addressInfo.carrier)
            ipListManager.cache().store().put(hostKey, listOf(addressInfo))
        }
        val usableIps = addressInfo.ipList.filter { ipInfo ->
            isUsableIp(ipInfo, dnsIndex.port() ?: 80, dnUnitSet, carrier)
        }
        val sameDnsunitsetNotExpired = usableIps.filter { info ->
            !info.isExpire
        }
        // The first entry is a weighted random pick from unexpired usable entries, or from all
        // usable entries when every one has expired. If pickWeighted returns null, the first
        // element is used. The other usable entries follow in list order.
        val lastUseIp = if (sameDnsunitsetNotExpired.isNotEmpty()) {
            WeightedRandom.pickWeighted(sameDnsunitsetNotExpired) ?: sameDnsunitsetNotExpired.first()
        } else if (usableIps.isEmpty()) {
            null
        } else {
            WeightedRandom.pickWeighted(usableIps) ?: usableIps.first()
        }
        lastUseIp?.let { newLastUseIp->
            finalList.add(newLastUseIp)
            for (ip in usableIps) {
                if (newLastUseIp != ip) {
                    finalList.add(ip)
                }
            }
        }
        var result: Int
        // Code 0 applies when the list is empty or at least one usable entry is unexpired. An
        // empty list still ends as code 1 further down. Code 2 applies only when usable entries
        // exist and all of them have expired.
        if (!finalList.isNotEmpty() || !sameDnsunitsetNotExpired.isEmpty()) {
            result = 0
        } else {
            logger.debug("DnsUnionLogic", "all match ip expire:$usableIps")
            result = 2
            // Removes entries whose expire is before Clock.now() from the cached AddressInfo.
            // finalList already holds them, so this call still returns the expired IPs while the
            // cache no longer has them.
            addressInfo.ipList.removeAll(addressInfo.ipList.filter { el ->
                el.expire < Clock.now()
            })
            val hostKey = ipListManager.hostKey(addressInfo.host, addressInfo.carrier)
            ipListManager.cache().store().put(hostKey, listOf(addressInfo))
            asyncResult = {
                databaseHelper.updateAddressInfo(addressInfo)
            }
        }
        // Returns the resolved list with the code chosen above. The list can be empty when no
        // entry resolves, and the caller uses it as given.
        if (finalList.isNotEmpty()) {
            logger.debug("DnsUnionLogic", "ip list cache hit :ip info $finalList")
            val resolveIpList = resolveIpList(finalList)
            if (resolveIpList.isEmpty()) {
                logger.debug("DnsUnionLogic", "cname list can not be explained")
            }
            return Triple(result, resolveIpList, asyncResult)
        }
        logger.debug("DnsUnionLogic", "ip list cache not hit")
        // Nothing usable was found, so the caller must fetch synchronously.
        result = 1
        return Triple(result, emptyList(), asyncResult)
    }

    private fun parseIpInfo(host: String, carrier: String, line: String, dnUnitSet: String?): IpInfo? {
        if (line.isEmpty()) {
            logger.debug("DnsUnionLogic", "parseIpInfo empty line.")
            return null
        }

        val elements = line.trim().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (elements.isEmpty()) {
            return null
        }
        if (elements.size < 5) {
            val ip = elements[0]
            if (ip.isEmpty()) {
                return null
            }
            return IpInfo(host, DnsType.TYPE_HTTP.value(), 3600L, carrier, ip)
        }
        try {
            val ip = elements[0]
            val ttl = elements[1].toLong()
            val weight = elements[2].toInt()
            val ipInfo = IpInfo(host, DnsType.TYPE_HTTP.value(), ttl, carrier, ip, weight = weight, dnUnitSet = dnUnitSet)
            logger.debug("DnsUnionLogic", "parseIpInfo--line:$line, info:$ipInfo")
            return ipInfo
        } catch (throwable: Throwable) {
            logger.error("DnsUnionLogic", "parseIpInfo--Exception:", throwable)
            return null
        }
    }

    /**
     * Does nothing when httpStatHelper is null. Otherwise it sends the region, adg and augment
     * along with the reason.
     */
    private fun reportFailure(dnsHost: String, domain: String, reason: String) {
        httpStatHelper?.reportDnsFail(
            dnsHost,
            domain,
            dnsEnv.region(),
            deviceResource.deviceInfo().adg(),
            dnsConfig.augment(),
            reason
        )
    }

    /**
     * Fills info.inetAddress and info.inetAddressList. An existing inetAddress is kept, and an
     * existing list makes a literal IP return early. A UnknownHostException is logged and gives
     * false.
     */
    private fun resolveInetAddress(info: IpInfo): Boolean {
        try {
            val customInetAddressList: CopyOnWriteArrayList<InetAddress>
            if (IpUtils.isIpv4(info.ip)) {
                // IPv4 literals are wrapped with getByAddress, which attaches the host name
                // without any DNS query.
                val inetAddress = InetAddress.getByAddress(info.host, IpUtils.parseIpv4(info.ip))
                if (info.inetAddress == null) {
                    info.inetAddress = inetAddress
                }
                if (info.inetAddressList != null) {
                    return false
                }
                customInetAddressList = CopyOnWriteArrayList(listOf(inetAddress))
            } else {
                if (IpUtils.isIpv6(info.ip)) {
                    val inetAddress = InetAddress.getByName(info.ip)
                    if (info.inetAddress == null) {
                        info.inetAddress = inetAddress
                    }
                    if (info.inetAddressList != null) {
                        return false
                    }
                    val inetListAddress = listOf(inetAddress)
                    customInetAddressList = CopyOnWriteArrayList(inetListAddress)
                } else {
                    // A non-literal value goes through a system DNS lookup. Success overwrites
                    // both fields and is the only path that returns true.
                    val inetAddressList = InetAddress.getAllByName(info.ip).toList()
                    if (inetAddressList.isNotEmpty()) {
                        info.inetAddress = inetAddressList.first()
                        info.inetAddressList = CopyOnWriteArrayList(inetAddressList)
                        return true
                    }
                    return false
                }
            }
            // Only the IPv4 and IPv6 literal paths reach this line, and both then return false.
            info.inetAddressList = customInetAddressList
        } catch (e: UnknownHostException) {
            logger.error("DnsUnionLogic", "create inetAddress fail ${info.ip}")
        }
        return false
    }

    /**
     * An entry is usable when isFailedRecently(1800000L) is false and its port equals port
     * exactly. Its carrier must also match, ignoring case. The unit-set test passes when none is
     * requested (null or empty), or when the entry has none or has the same one ignoring case.
     */
    private fun isUsableIp(info: IpInfo, port: Int, dnUnitSet: String?, carrier: String): Boolean {
        return !info.isFailedRecently(1800000L) && port == info.port && info.carrier.equals(NetUtil.stringOrEmpty(carrier), ignoreCase = true) && (dnUnitSet == null || !(dnUnitSet.isNotEmpty()) || (info.dnUnitSet.isNullOrBlank() || NetUtil.stringOrEmpty(info.dnUnitSet).equals(dnUnitSet, true)))
    }

    /**
     * Runs the same port, carrier and unit-set tests as isUsableIp, but uses IP equality where
     * isUsableIp uses the failure check.
     */
    private fun matchesIp(info: IpInfo, ip: String, port: Int, dnUnitSet: String?, carrier: String): Boolean {
        return ip == info.ip && port == info.port && info.carrier.equals(NetUtil.stringOrEmpty(carrier), ignoreCase = true) && (dnUnitSet == null || !(dnUnitSet.isNotEmpty()) || (info.dnUnitSet.isNullOrBlank() || NetUtil.stringOrEmpty(info.dnUnitSet).equals(dnUnitSet, true)))
    }

    /**
     * Sleeps one second first when delay is set. The response handler reports null or unsuccessful
     * responses but still parses any body. The first line becomes the unit set and the rest become
     * IpInfo entries. When dnsConfig.isDnUnitRequired is false, every parsed IP is given the
     * default unit set.
     */
    private fun fetchDomainUnitAndIps(addressInfo: AddressInfo, delay: Boolean, isCacheDnUnitSet: Boolean): Pair<DomainUnitEntity?, List<IpInfo>?>? {
        val carrier = deviceResource.deviceInfo().carrier()
        if (delay) {
            Thread.sleep(1000)
        }
        val host = addressInfo.host
        val serverHost = ServerApi.dnUnitSet.path()
        val dnsRequest = DnsRequest<Pair<DomainUnitEntity?, List<IpInfo>>>(serverHost, true)
        dnsRequest.setEntryValidator(DomainUnitPredicate)
        dnsRequest.onResponse { response ->
            if (response == null) {
                reportFailure(serverHost, host, "ServerHostResponse is null")
            } else if (!response.isSuccess()) {
                reportFailure(serverHost, host, "ServerHostResponse is null,error is " + response.errorMessage())
            }
            var pair: Pair<DomainUnitEntity?, List<IpInfo>>?
            if (response != null) {
                val body = response.body()
                if (body != null) {
                    val lines = body.lines()
                    // A missing body or an all-blank body makes the handler return null.
                    pair = if (lines.filter { text -> text.isNotBlank() }.isEmpty()) {
                        logger.debug("DnsUnionLogic", "body is empty")
                        null
                    } else {
                        // lines[0] is used even when blank. A blank unit set is reported, but the
                        // parsed IPs are still returned.
                        val domainUnitEntity = this.buildDomainUnitEntity(host, lines[0])
                        val dnUnitSet = domainUnitEntity?.dnUnitSet
                        if (dnUnitSet.isNullOrBlank()) {
                            reportFailure(serverHost, host, "ret success but unit blank, body is $body")
                        }
                        val indexedValue = lines.withIndex().filter {
                            it.index > 0
                        }.map {
                            it.value
                        }.map { line ->
                            this.parseIpInfo(host, NetUtil.stringOrEmpty(carrier), line, domainUnitEntity?.dnUnitSet)
                        }.filterNotNull().map { ipInfo ->
                            if (!this.dnsConfig.isDnUnitRequired) {
                                ipInfo.dnUnitSet = DomainUnitManager.defaultDnUnitSet()
                            }
                            ipInfo
                        }
                        Pair(domainUnitEntity, indexedValue)
                    }
                    if (pair != null) {
                        return@onResponse pair
                    }
                }
            }
            logger.warn("DnsUnionLogic", "response is empty")
            null
        }
        dnsRequest.addParam("dn", NetUtil.stringOrEmpty(host))
        dnsRequest.addParam("region", dnsEnv.region())
        dnsRequest.addParam("adg", deviceResource.deviceInfo().adg())
        // Sends the host's cached unit set, or the default one when none is cached.
        dnsRequest.addParam("set", if (domainUnitManager.dnUnitSet(NetUtil.stringOrEmpty(host)).isNullOrEmpty()) DomainUnitManager.defaultDnUnitSet() else domainUnitManager.dnUnitSet(NetUtil.stringOrEmpty(host)).toString())
        dnsRequest.addParam("refreshSet", isCacheDnUnitSet.toString())
        val aug = dnsConfig.augment()
        if (aug.isNotEmpty()) {
            dnsRequest.addParam("aug", aug)
        }
        return dnsServiceClient.request<Pair<DomainUnitEntity?, List<IpInfo>>>(dnsRequest)
    }

    fun getAddressInfo(host: String): AddressInfo? {
        return ipListManager.addressInfo(host)
    }

    fun getDnUnitSet(host: String): String? {
        return domainUnitManager.dnUnitSet(host)
    }

    /**
     * Returns null when a refresh for the same key is already running or the fetch gives nothing.
     * Otherwise it returns the saved unit set (null when blank) together with the merged IP list.
     */
    fun refreshDnsUnit(addressInfo: AddressInfo, delay: Boolean, isCacheDnUnitSet: Boolean): Pair<String?, List<IpInfo>?>? {
        val hostKey = ipListManager.hostKey(addressInfo.host, addressInfo.carrier)
        // While a refresh for the same host and carrier key is in flight, this call returns null
        // without sending a request. Marking and checking are one step.
        if (!inProgressHosts.add(hostKey)) {
            return null
        }

        var pair: Pair<String?, List<IpInfo>?>? = null
        try {
            val fetchedPair = fetchDomainUnitAndIps(addressInfo, delay, isCacheDnUnitSet)
            if (fetchedPair != null) {
                val dnUnitSet = saveDomainUnit(addressInfo, fetchedPair.first)
                val mergedIps = mergeIpList(hostKey, addressInfo, fetchedPair.second)

                pair = Pair(dnUnitSet, mergedIps)
            }
        } finally {
            // Runs in finally so the key is released even when the fetch throws.
            inProgressHosts.remove(hostKey)
        }
        return pair
    }

    /**
     * With a cached unit set, code 2 returns the expired list at once and starts a delayed
     * background refresh. Code 1 refreshes synchronously and rereads. Without a cached set, it
     * refreshes synchronously and then reads the cache using whatever set the refresh stored.
     */
    fun lookupIpList(dnsIndex: DnsIndex): Pair<String, List<IpInfo>> {

        val dnUnitSet = getDnUnitSet(dnsIndex.host())
        val pair: Pair<String, List<IpInfo>>
        if (dnUnitSet != null) {
            logger.info("DnsUnionLogic", "dns unit cache hit $this for ${dnsIndex.host()}, start lookup from cache")
            val (resultCode, ipInfoList, asyncBlock) = this.resolveFromCache(dnsIndex, dnUnitSet)
            var latestIpInfoList = ipInfoList
            when (resultCode) {
                2 -> {
                    logger.debug("DnsUnionLogic", "ip list async refresh")
                    // Runs on the IO executor after the one-second delay, with refreshSet sent as
                    // false. asyncBlock runs on that thread before the fetch.
                    this.refreshHost(dnsIndex.host(), true, false, false, asyncBlock)
                }

                1 -> {
                    logger.debug("DnsUnionLogic", "ip list refresh now")
                    // refreshDnsUnit returns null when another refresh holds the key, so this
                    // reread may still see the old cache and return an empty list.
                    this.refreshHost(dnsIndex.host(), false, true, true)
                    latestIpInfoList = this.resolveFromCache(dnsIndex, dnUnitSet).second
                }
            }
            pair = Pair(dnUnitSet, latestIpInfoList)
        } else {
            this.refreshHost(dnsIndex.host(), false, true, true)
            logger.info("DnsUnionLogic", "pull dns unit and ip list sync")
            val newDnUnitSet = getDnUnitSet(dnsIndex.host()) ?: ""
            val (_, ipInfoList, _) = this.resolveFromCache(dnsIndex, newDnUnitSet)
            pair = Pair(newDnUnitSet, ipInfoList)
        }
        return pair
    }

    /**
     * In sync mode, actionBefore and the refresh run on the caller thread. The result is true only
     * when the unit set is non-blank and the merged list is non-empty. In async mode, both are
     * posted to the IO executor and false is returned at once, whatever the outcome.
     */
    fun refreshAddress(
        addressInfo: AddressInfo,
        delay: Boolean,
        sync: Boolean,
        isCacheDnUnitSet: Boolean,
        actionBefore: () -> Unit =
            {}
    ): Boolean {

        val block = {
            val pair = this.refreshDnsUnit(addressInfo, delay, isCacheDnUnitSet)
            !(pair == null || pair.first == null || pair.second == null || pair.second!!.isEmpty())
        }

        return if (sync) {
            actionBefore()
            block.invoke()
        } else {
            deviceResource.ioExecutor().execute(RunBothActionsTask(actionBefore) { block() })
            false
        }
    }

    fun updateDomainUnit(host: String, dnUnitSet: String, time: Long, type: String, flag: Boolean): Boolean {
        return domainUnitManager.updateDomainUnit(host, dnUnitSet, time, type, flag)
    }

    /**
     * Refreshes the cached AddressInfo for host, or a fresh one for the current carrier when
     * nothing is cached.
     */
    fun refreshHost(host: String, delay: Boolean, sync: Boolean, isCacheDnUnitSet: Boolean, actionBefore: () -> Unit = {}): Boolean {
        val addressInfo = createDefaultAddressInfo(host)

        return this.refreshAddress(addressInfo, delay, sync, isCacheDnUnitSet, actionBefore)
    }
}
