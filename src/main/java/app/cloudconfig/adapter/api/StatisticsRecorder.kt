package app.cloudconfig.adapter.api

import android.content.Context

/** Records the statistics events of a cloud config client. */
interface StatisticsRecorder {
    /**
     * map holds the event's fields, such as those ConfigLogger.toEventMap builds.
     */
    fun recordEvent(context: Context, appCode: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
