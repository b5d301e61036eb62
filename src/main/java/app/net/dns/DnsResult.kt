package app.net.dns

import okhttp3.httpdns.IpInfo

/** The outcome of a lookup chain: a code and the addresses found. */
class DnsResult private constructor(val request: LookupRequest, val code: Int, val ipList: List<IpInfo>) {
    fun newBuilder() = Builder(request).code(code).ipList(ipList)

    class Builder(private val request: LookupRequest) {
        private var code = 0
        private var ipList: List<IpInfo> = emptyList()

        fun code(code: Int) = apply { this.code = code }

        fun ipList(ipList: List<IpInfo>) = apply { this.ipList = ipList }

        fun build() = DnsResult(request, code, ipList)
    }
}
