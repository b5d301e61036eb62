/*
 * Gives the server hosts of its environment. ServerHostConfig uses this list instead of its own
 * when a handler is set.
 */
package com.heytap.httpdns.serverHost

import app.httpdns2.DnsDatabase
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/** The HTTP-DNS server hosts of an environment. */
class ServerHostHandler(
    private val env: DnsDatabase.HttpDnsRequest,
    config: DnsDatabase.HttpDnsConfig,
    deviceResource: DnsDatabase.DeviceResource,
    db: DnsDatabase,
    statHelper: HttpStatHelper?
) {
    fun hosts() = env.serverHosts()
}
