/*
 * Sends a DnsRequest as a GET to the server hosts in their configured order. Each reply, or null
 * when the host is unreachable, goes through the request's parser, and the first value the
 * validator accepts is returned. Without tryAllHosts only the first host is asked. An empty host
 * list, or no accepted value, gives null.
 */
package com.heytap.httpdns.serverHost

import app.common.Logger
import app.env.AppEnvironment
import app.httpdns2.DnsDatabase
import app.net.url.UrlBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Sends DnsRequests to the HTTP-DNS server hosts over HTTP GET and returns the first accepted answer. */
class DnsServerClient(
    env: DnsDatabase.HttpDnsRequest,
    private val logger: Logger?,
    tracker: AppEnvironment?,
    private val hostConfig: ServerHostConfig
) {
    fun <T> request(request: DnsRequest<T>): T? {
        val hosts = hostConfig.hosts()
        for (host in if (request.tryAllHosts) hosts else hosts.take(1)) {
            val result = request.parser(fetch(UrlBuilder(host + request.path).addParams(request.params).build()))
            if (result != null && request.validator(result)) return result
        }
        return null
    }

    /** Null when the server cannot be reached. */
    private fun fetch(url: String): ServerHostResponse? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            val code = connection.responseCode
            // Error statuses carry their body on errorStream, which may be null. In that case the
            // body is null, but the code is still kept for isSuccess.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            ServerHostResponse(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }, "HTTP $code")
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        logger?.warn("DnsServerClient", "request $url failed: $e")
        null
    }
}
