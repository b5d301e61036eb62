package app.common.model

import java.util.concurrent.atomic.AtomicInteger

/** The library's state carried on every request as a tag. */
class RequestExtra {
    /**
     * Every field is volatile, so a write on one thread is seen by reads on any other.
     */
    @Volatile
    var useHttpDns = true

    /** The last attempt's response code and server IP. */
    @Volatile
    var responseCode: Int? = null

    @Volatile
    var serverIp: String? = null

    @Volatile
    var retryCount = 0

    /** Set once the 399 retry IP or the 389 resend has been used. */
    val retry399 = AtomicInteger()
    val retry389 = AtomicInteger()

    /** Per-request switches; NONE keeps the client's setting. */
    @Volatile
    var followRedirects = TriState.NONE

    @Volatile
    var followSslRedirects = TriState.NONE

    @Volatile
    var retryOnConnectionFailure = TriState.NONE
}
