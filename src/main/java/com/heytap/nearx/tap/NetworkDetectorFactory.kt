package com.heytap.nearx.tap

import android.content.Context
import app.cloudconfig.adapter.CloudConfig
import com.heytap.nearx.http.detector.NetworkDetectorManager

/** Creates the network detector of a cloud product. */
object NetworkDetectorFactory {
    /**
     * Each call builds a new manager; nothing is kept per product.
     */
    fun createManager(context: Context, productId: String, cloudConfig: CloudConfig) = NetworkDetectorManager(context, productId, cloudConfig)
}
