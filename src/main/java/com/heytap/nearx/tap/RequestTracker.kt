package com.heytap.nearx.tap

import app.common.model.RequestExtra
import com.heytap.nearx.okhttp3.Request

/** Records a request's results and retries on its RequestExtra tag. */
object RequestTracker {
    /**
     * Null when the request has no RequestExtra tag; every write below then does nothing.
     */
    private fun extra(request: Request): RequestExtra? = request.tag(RequestExtra::class.java)

    fun recordResponseCode(request: Request, code: Int) {
        extra(request)?.responseCode = code
    }

    fun recordServerIp(request: Request, ip: String) {
        extra(request)?.serverIp = ip
    }

    /**
     * An untagged request reads as 0 retries.
     */
    fun getRetryCount(request: Request): Int = extra(request)?.retryCount ?: 0

    fun setRetryCount(request: Request, count: Int) {
        extra(request)?.retryCount = count
    }

    /** A retry starts a new attempt: the last attempt's code and server IP no longer apply. */
    fun startRetry(request: Request) {
        extra(request)?.apply {
            responseCode = null
            serverIp = null
        }
    }
}
