package app.cloudconfig.adapter.api

import android.content.Context
import app.common.Logger

/** The statistics recorder of a client that was given none: it logs each event. */
class DefaultStatisticsRecorder(context: Context, private val logger: Logger) : StatisticsRecorder {
    override fun recordEvent(context: Context, appCode: Int, categoryId: String, eventId: String, map: Map<String, String>) {
        // Only logs at debug level; nothing is stored or sent.
        logger.debug("Statistics", "app $appCode event $categoryId/$eventId: $map")
    }
}
