/*
 * Builds statistics only for calls of a sampled install. callStart gives a CallStat only when
 * sampling applies, the conn*, call* and save* methods fill it as the call runs, and callEnd,
 * callQuicEnd and callQuicBody turn it into a string map for record. record hands each event to
 * the config's StatisticCallback with HeyCenter's context. reportDnsFail, which has no CallStat,
 * checks sampling itself.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import android.os.SystemClock
import app.common.model.DnsType
import app.net.core.model.CallTiming
import app.net.core.model.NetworkType
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.bean.CallStat
import java.io.IOException
import kotlin.random.Random

/**
 * Fills each sampled call's CallStat and hands it as an event to the config's StatisticCallback.
 * An install is sampled when its sample point (0..99, drawn once and kept in the preferences) is
 * below the config's sample ratio.
 */
class HttpStatHelper(private val center: HeyCenter, private val config: HttpStatConfig, sp: SharedPreferences) {
    /**
     * A stored -1 means no point was kept yet. In that case a point in 0..99 is drawn once and
     * saved with apply, so the install keeps the same sampling decision across runs.
     */
    private val samplePoint = sp.getInt(KEY_SAMPLE_POINT, -1).takeIf { it >= 0 }
        ?: Random.nextInt(100).also { sp.edit().putInt(KEY_SAMPLE_POINT, it).apply() }

    /**
     * Read on each use. With sampleRatio 30, points 0..29 are sampled and 30..99 are not, so a
     * ratio of 0 samples none and 100 samples all.
     */
    private val sampled get() = config.enable && samplePoint < config.sampleRatio

    /**
     * The other stat methods take a non-null CallStat, so they apply only to calls that got a stat
     * here.
     */
    fun callStart(host: String, path: String, networkType: NetworkType): CallStat? =
        if (sampled) CallStat(host, path, networkType) else null

    fun connAcquire(stat: CallStat, ip: String, dnsType: DnsType, networkType: NetworkType) {
        stat.ip = ip
        stat.dnsType = dnsType
        stat.networkType = networkType
    }

    fun connFailed(stat: CallStat, ip: String, dnsType: DnsType, e: IOException) {
        stat.ip = ip
        stat.dnsType = dnsType
        // Each failure adds the IP, a space, the exception and "; ", so every failed attempt stays
        // in the text.
        stat.errorMessage.append(ip).append(' ').append(e).append("; ")
    }

    /**
     * Only the code is kept; protocol is not stored.
     */
    fun callResponseHeadersEnd(stat: CallStat, code: Int, protocol: String) {
        stat.code = code
    }

    fun callException(stat: CallStat, e: IOException) {
        stat.errorMessage.append(e).append("; ")
    }

    /** A lookup that failed for an unknown host: how long it took goes into the error text. */
    fun saveHttpUnknownHostMessage(stat: CallStat, timing: CallTiming) {
        // dnsStartTime must come from the same uptime clock. For example, a start at 1000 with now
        // at 1350 adds "unknown host after 350 ms; ".
        val elapsed = SystemClock.uptimeMillis() - timing.dnsStartTime
        stat.errorMessage.append("unknown host after ").append(elapsed).append(" ms; ")
    }

    /** Ends the call's stat as one event; entries of the per-attempt lists are comma-separated. */
    fun callEnd(stat: CallStat, success: Boolean) = record(
        EVENT_CALL, mapOf(
            "host" to stat.host, "path" to stat.path, "network" to stat.networkType.name,
            "ip" to stat.ip, "dnsType" to stat.dnsType.name, "code" to stat.code.toString(),
            "success" to success.toString(), "bodyException" to stat.bodyException.toString(),
            "protocols" to stat.protocols.joinToString(","),
            "dnsTimes" to stat.dnsTimes.joinToString(","),
            "connectTimes" to stat.connectTimes.joinToString(","),
            "tlsTimes" to stat.tlsTimes.joinToString(","),
            "requestTimes" to stat.requestTimes.joinToString(","),
            "responseHeaderTimes" to stat.responseHeaderTimes.joinToString(","),
            "error" to stat.errorMessage.toString()
        )
    )

    fun callQuicEnd(stat: CallStat, success: Boolean) = recordQuic(stat, "header", success)

    fun callQuicBody(stat: CallStat, success: Boolean) = recordQuic(stat, "body", success)

    /**
     * totalTime runs from quicStartTime, which CallStat sets when it is built, to now. step tells
     * a header-end event from a body event.
     */
    private fun recordQuic(stat: CallStat, step: String, success: Boolean) = record(
        EVENT_QUIC, mapOf(
            "domain" to stat.quicDomain, "step" to step, "success" to success.toString(),
            "dnsTime" to stat.quicDnsTime.toString(), "connectTime" to stat.quicConnectTime.toString(),
            "headerTime" to stat.quicHeaderTime.toString(), "bodyTime" to stat.quicBodyTime.toString(),
            "totalTime" to (SystemClock.uptimeMillis() - stat.quicStartTime).toString(),
            "error" to stat.quicErrorMessage.toString()
        )
    )

    fun reportDnsFail(dnsHost: String, domain: String, region: String?, adg: String?, augment: String?, reason: String) {
        if (sampled) {
            record(
                EVENT_DNS_FAIL, mapOf(
                    "dnsHost" to dnsHost, "domain" to domain, "region" to region.orEmpty(),
                    "adg" to adg.orEmpty(), "augment" to augment.orEmpty(), "reason" to reason
                )
            )
        }
    }

    /**
     * Without a statisticCaller, the event is dropped.
     */
    private fun record(eventId: String, map: Map<String, String>) {
        config.statisticCaller?.recordCustomEvent(center.getContext(), APP_CODE, CATEGORY, eventId, map)
    }

    /**
     * CATEGORY and the EVENT_ constants go with each event as its category and event ids.
     * KEY_SAMPLE_POINT names the stored sample point.
     */
    companion object {
        const val APP_CODE = 20214
        private const val CATEGORY = "10000"
        private const val EVENT_CALL = "10001"
        private const val EVENT_QUIC = "10002"
        private const val EVENT_DNS_FAIL = "10003"
        private const val KEY_SAMPLE_POINT = "stat_sample_point"
    }
}
