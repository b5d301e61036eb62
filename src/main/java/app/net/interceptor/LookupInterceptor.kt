package app.net.interceptor

import app.net.dns.DnsResult
import java.net.UnknownHostException

/** One step of the center's lookup chain. */
interface LookupInterceptor {
    /**
     * Either answers itself or hands on through chain.proceed, which may throw.
     */
    @Throws(UnknownHostException::class)
    fun intercept(chain: Interceptor.Chain): DnsResult
}
