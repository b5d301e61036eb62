/*
 * Keeps one TraceSettingStore per product id. Under a race getOrPut may build a spare store, but
 * callers get the one already stored.
 */
package com.heytap.nearx.tap

import app.common.Logger
import com.heytap.nearx.okhttp.trace.TraceSettingStore
import java.util.concurrent.ConcurrentHashMap

/** One trace setting store per cloud product. */
object TraceSettingCache {
    private val stores = ConcurrentHashMap<String, TraceSettingStore>()

    fun getOrCreate(productId: String, logger: Logger): TraceSettingStore =
        stores.getOrPut(productId) { TraceSettingStore(productId, logger) }
}
