package com.heytap.httpdns.dnsList

/** The host and port a lookup is for. */
class DnsIndex(private val host: String, private val port: Int? = null) {
    fun host() = host

    /**
     * Null when no port was given.
     */
    fun port() = port
}
