/*
 * Reads two flags for the host from WhiteListManager, whitelisted and forced to local DNS, and
 * puts them on the lookup request. It then passes the request on, so later steps can branch on
 * these flags.
 */
package com.heytap.httpdns.whilteList

import app.common.Logger
import app.httpdns2.DnsDatabase
import app.net.dns.DnsResult
import app.net.interceptor.Interceptor
import app.net.interceptor.LookupInterceptor

/** The lookup step that marks whitelisted and force-local hosts for the steps after it. */
class WhiteListInterceptor(private val manager: WhiteListManager, private val logger: Logger?) : LookupInterceptor {
    override fun intercept(chain: Interceptor.Chain): DnsResult {
        val request = chain.request()
        val host = request.address().host()
        request.put(DnsDatabase.RouteFlags.domainUnitKey, manager.isInWhiteList(host))
        request.put(DnsDatabase.RouteFlags.forceLocalDnsKey, manager.isForceLocal(host))
        logger?.debug("WhiteListInterceptor", "$host whitelisted: ${manager.isInWhiteList(host)}")
        // This step adds no result of its own; whatever the later steps return or throw passes
        // straight back.
        return chain.proceed(request)
    }
}
