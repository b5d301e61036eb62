/*
 * Maps each server endpoint to the path that is appended to a server host's base URL.
 */
package com.heytap.httpdns.serverHost

/** The HTTP-DNS server's endpoints. */
enum class ServerApi(private val path: String) {
    dnUnitSet("/getDnList"),
    whiteList("/getWhiteList"),
    extDns("/v1/dns");

    fun path() = path
}
