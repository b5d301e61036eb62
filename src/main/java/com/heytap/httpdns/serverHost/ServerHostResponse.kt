package com.heytap.httpdns.serverHost

/** An HTTP-DNS server's reply: its status, body and error text. */
class ServerHostResponse(private val code: Int, private val body: String?, private val message: String) {
    /**
     * Only 2xx counts; redirects and errors fail even with a body.
     */
    fun isSuccess() = code in 200..299

    fun errorMessage() = message

    fun body() = body
}
