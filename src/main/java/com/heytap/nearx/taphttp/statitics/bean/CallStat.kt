package com.heytap.nearx.taphttp.statitics.bean

import android.os.SystemClock
import app.common.model.DnsType
import app.net.core.model.NetworkType

/** One call's statistics: per-attempt times and protocols, the QUIC figures, and its outcome. */
class CallStat(val host: String, val path: String, var networkType: NetworkType) {
    /**
     * uptimeMillis at creation; the QUIC totalTime is measured from it.
     */
    var quicStartTime = SystemClock.uptimeMillis()
    var protocol = ""
    var quicDnsTime = 0L
    var quicConnectTime = 0L
    var quicHeaderTime = 0L
    var quicBodyTime = 0L
    val quicErrorMessage = StringBuilder()
    var quicDomain = ""
    var bodyException = false

    /** One entry per attempt in each list. */
    val dnsTimes = mutableListOf<Long>()
    val connectTimes = mutableListOf<Long>()
    val tlsTimes = mutableListOf<Long>()
    val requestTimes = mutableListOf<Long>()
    val responseHeaderTimes = mutableListOf<Long>()
    val protocols = mutableListOf<String>()

    /**
     * Until an attempt connects or fails, ip stays empty and dnsType local. code stays 0 until
     * response headers arrive.
     */
    var ip = ""
    var dnsType = DnsType.TYPE_LOCAL
    var code = 0
    val errorMessage = StringBuilder()
}
