package com.heytap.httpdns.dnsList

import okhttp3.httpdns.IpInfo
import java.util.concurrent.CopyOnWriteArrayList

/** A host's HTTP-DNS addresses for one carrier, and the one last connected to. */
class AddressInfo(val host: String, val dnsType: Int, val carrier: String) {
    /**
     * Copy-on-write, so isAddressAvailable iterates a snapshot while addresses are added.
     */
    val ipList = CopyOnWriteArrayList<IpInfo>()

    @Volatile
    var latelyIp: IpInfo? = null

    /** True while some resolved address has not failed recently. */
    fun isAddressAvailable() = ipList.any { !it.inetAddressList.isNullOrEmpty() && !it.isFailedRecently() }
}
