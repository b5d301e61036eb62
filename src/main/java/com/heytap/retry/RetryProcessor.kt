package com.heytap.retry

import app.cloudconfig.adapter.CloudConfig
import java.util.concurrent.ConcurrentHashMap

/** A product's per-host retry counts for connect and unknown-host failures. */
class RetryProcessor(val productId: String) {
    private val hostRetryTimes = ConcurrentHashMap<String, Int>()

    fun setRetryTimes(host: String, times: Int) {
        hostRetryTimes[host] = times
    }

    /**
     * Null when the config gave no count for the host.
     */
    fun retryTimes(host: String): Int? = hostRetryTimes[host]

    /** Takes the per-host counts from the product's retry config, now and on each update. */
    fun bind(cloudConfig: CloudConfig) {
        // Entries are added or replaced, never removed: a host dropped from the config keeps its
        // last count.
        cloudConfig.getService(RetryConfigService::class.java).retries().subscribe { list ->
            list.forEach { setRetryTimes(it.host, it.times) }
        }
    }
}
