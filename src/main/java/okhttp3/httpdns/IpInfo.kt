/*
 * One resolved address of a host with its lifetime and failure record. expire is derived from ttl
 * when the object is built, and isExpire compares it with Clock.now. markFailed and markSuccess
 * keep failCount, failTime and failMsg, which isFailedRecently reads.
 */
package okhttp3.httpdns

import app.net.WeightedItem
import app.net.util.Clock
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One resolved address of a host, with its expiry and failure marks. */
data class IpInfo @JvmOverloads constructor(
    var host: String,
    var dnsType: Int,
    var ttl: Long = 0L,
    var carrier: String = "",
    var ip: String = "",
    var port: Int = 0,
    var weight: Int = 100,
    var dnUnitSet: String? = null,
    var failCount: Int = 0,
    var failTime: Long = 0L,
    var failMsg: String? = null,
    var expire: Long = Clock.now() + ttl * 1000,
    var inetAddress: InetAddress? = null,
    var inetAddressList: CopyOnWriteArrayList<InetAddress>? = null,
    var id: Long = 0L
) : WeightedItem {
    val isExpire: Boolean
        get() = expire < Clock.now()

    override fun weight() = weight

    /**
     * True only when a failure is recorded and failTime is less than period before now.
     * markSuccess makes it false again.
     */
    @JvmOverloads
    fun isFailedRecently(period: Long = 1800000L): Boolean = failCount > 0 && Clock.now() - failTime < period

    fun markFailed(count: Int, time: Long, msg: String?) {
        // Counts add up across calls, while the time and message are overwritten by the latest
        // failure.
        failCount += count
        failTime = time
        failMsg = msg
    }

    /** Clears the failure marks; true when there was one to clear. */
    fun markSuccess(): Boolean {
        if (failCount == 0) return false
        failCount = 0
        failTime = 0L
        failMsg = null
        return true
    }
}
