/*
 * Chooses how to resolve a host from flags on the request: forced local DNS, a domain-unit lookup
 * through DnsUnionManager, or an all-network HTTP DNS lookup when that feature is on. The
 * domain-unit path also stores the returned unit set on the request under dnUnitSetKey, so later
 * steps can read it. If the chosen path yields any addresses, they are returned as a DnsResult
 * with code 100. Otherwise the request is passed down the chain unchanged.
 */
package app.httpdns2

import app.httpdns.allnet.AllnetHttpDnsLogic
import app.common.Logger
import app.net.dns.DnsResult
import app.net.interceptor.Interceptor.Chain
import app.net.interceptor.LookupInterceptor
import okhttp3.httpdns.IpInfo
import java.net.UnknownHostException

class DnsCombineInterceptor(private val dnsCombineLogic: DnsUnionManager,private val logger:Logger?,private val allnetEnabled:Boolean) :
        LookupInterceptor {

    @Throws(UnknownHostException::class)
    override fun intercept(chain: Chain): DnsResult {
        val request = chain.request()
        val forceLocal = request.getBoolean(
            DnsDatabase.RouteFlags.forceLocalDnsKey,
            false
        )
        val inWhiteList = request.getBoolean(
            DnsDatabase.RouteFlags.domainUnitKey,
            false
        )
        var ipList: Collection<IpInfo>? = emptyList()
        if (forceLocal) {
            logger?.warn("DnsCombineInterceptor","domain force local dns")
            // Forced local wins over the white-list flag, and returns before any lookup is made.
            return chain.proceed(request)
        } else if (inWhiteList) {
            logger?.warn("DnsCombineInterceptor","enter domain unit and ipList")
            val unitAndIpSet = dnsCombineLogic.lookupIpList(request.address())
            val dnSet = unitAndIpSet.first
            ipList = unitAndIpSet.second
            if (dnSet != null) {
                request.put(
                    DnsDatabase.RouteFlags.dnUnitSetKey,
                    dnSet
                )
            }
        } else {
            if(allnetEnabled) {
                logger?.warn("DnsCombineInterceptor","dns unit ignore,for not in white list")
                // The third argument is true only on a request's first attempt, since it is the
                // negation of isRetry.
                ipList = AllnetHttpDnsLogic.lookup(request.address().host(), request.url(), !request.isRetry())
            }else{
                logger?.warn("DnsCombineInterceptor","dns unit ignore,for not in white list and allnetHttpDnsEnable false")
            }
        }

        // A null list and an empty list both fall back to the next interceptor, so failed lookups
        // degrade to normal resolution.
        return if (ipList == null || ipList.isEmpty()) {
            return chain.proceed(request)
        } else {
            val resultBuilder: DnsResult.Builder = DnsResult.Builder(chain.request())
            resultBuilder.ipList(ipList.toList())
            resultBuilder.code(100)
            resultBuilder.build()
        }
    }
}
