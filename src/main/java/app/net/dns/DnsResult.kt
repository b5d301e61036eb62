/*
 * Holds a lookup chain's result as read-only properties tied to the request that produced it. New
 * values come only through Builder. newBuilder copies every field, so a step can change one of
 * them, such as the address list, and build a fresh result.
 */
package app.net.dns

import app.dns.IpConfigUpdater.IpAddressFilter
import okhttp3.httpdns.IpInfo

/** The outcome of a lookup chain: a code, the addresses found and the address filter applied. */
class DnsResult private constructor(val request: LookupRequest, val code: Int, val ipList: List<IpInfo>, val filter: IpAddressFilter?) {
    fun newBuilder() = Builder(request).code(code).ipList(ipList).filter(filter)

    class Builder(private val request: LookupRequest) {
        private var code = 0
        private var ipList: List<IpInfo> = emptyList()
        private var filter: IpAddressFilter? = null

        fun code(code: Int) = apply { this.code = code }

        fun ipList(ipList: List<IpInfo>) = apply { this.ipList = ipList }

        fun filter(filter: IpAddressFilter?) = apply { this.filter = filter }

        fun build() = DnsResult(request, code, ipList, filter)
    }
}
