package app.net.dns

import com.heytap.httpdns.dnsList.DnsIndex
import java.util.concurrent.ConcurrentHashMap

/** What the center's lookup chain resolves: the address, the request URL and flags the steps set. */
class LookupRequest(private val address: DnsIndex, private val url: String, private val retry: Boolean = false) {
    /**
     * Values are never null, as put takes a non-null Any.
     */
    private val flags = ConcurrentHashMap<String, Any>()

    fun address() = address

    fun url() = url

    fun isRetry() = retry

    /**
     * A missing key and a value of another type both give defaultValue.
     */
    fun getBoolean(key: String, defaultValue: Boolean) = flags[key] as? Boolean ?: defaultValue

    fun put(key: String, value: Any) {
        flags[key] = value
    }
}
