package com.heytap.httpdns.serverHost

import app.httpdns2.DnsDatabase

/** The base URLs a DnsServerClient tries, in order: the handler's, else the environment's. */
class ServerHostConfig private constructor(private val env: DnsDatabase.HttpDnsRequest, private val handler: ServerHostHandler?) {
    /**
     * A handler's list wins whenever one is set, even when it is empty.
     */
    fun hosts(): List<String> = handler?.hosts() ?: env.serverHosts()

    object Builder {
        fun build(env: DnsDatabase.HttpDnsRequest, handler: ServerHostHandler? = null) = ServerHostConfig(env, handler)
    }
}
