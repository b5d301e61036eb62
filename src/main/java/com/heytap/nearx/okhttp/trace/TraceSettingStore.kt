package com.heytap.nearx.okhttp.trace

import app.cloudconfig.adapter.CloudConfig
import app.common.Logger
import kotlin.random.Random

/** A product's trace settings, kept up to date from its trace config. */
class TraceSettingStore(private val productId: String, private val logger: Logger) {
    /**
     * Starts disabled with ratio 0 and is replaced whole, so a reader sees one row's enable and
     * ratio together.
     */
    @Volatile
    private var setting = TraceConfigService.TraceSetting()

    fun bind(cloudConfig: CloudConfig) {
        cloudConfig.getService(TraceConfigService::class.java).settings().subscribe { list ->
            list.firstOrNull()?.let {
                // Only the first row is used; an empty list keeps the previous setting.
                setting = it
                logger.info("TraceSettingStore", "$productId trace enable=${it.enable} sampleRatio=${it.sampleRatio}")
            }
        }
    }

    /** Whether a call is traced: tracing is on and the call falls in the sample. */
    fun shouldTrace() = setting.enable && Random.nextInt(100) < setting.sampleRatio
}
