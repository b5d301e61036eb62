package com.heytap.nearx.taphttp.statitics

import android.content.Context

/** The app's statistics sink: takes each event the library records. */
fun interface StatisticCallback {
    /**
     * Called directly on the thread that records the event.
     */
    fun recordCustomEvent(context: Context, appCode: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
