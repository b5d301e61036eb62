package com.heytap.retry

import java.util.concurrent.ConcurrentHashMap

/** A product's per-host retry counts for connect and unknown-host failures. */
class RetryProcessor(val productId: String) {
    private val hostRetryTimes = ConcurrentHashMap<String, Int>()

    fun setRetryTimes(host: String, times: Int) {
        hostRetryTimes[host] = times
    }

    fun retryTimes(host: String): Int? = hostRetryTimes[host]
}
