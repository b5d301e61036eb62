package app.net.interceptor

import app.net.dns.DnsResult
import app.net.dns.LookupRequest
import java.net.UnknownHostException

/** The lookup chain as a step sees it. */
interface Interceptor {
    interface Chain {
        fun request(): LookupRequest

        /**
         * Runs the remaining steps on request and returns their result.
         */
        @Throws(UnknownHostException::class)
        fun proceed(request: LookupRequest): DnsResult
    }
}
