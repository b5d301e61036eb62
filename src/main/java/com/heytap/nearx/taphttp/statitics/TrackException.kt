/*
 * Installs a default uncaught-exception handler. It logs each uncaught exception with the app
 * code, package name and thread name, then passes it to the handler that was default before, if
 * any.
 */
package com.heytap.nearx.taphttp.statitics

import android.content.Context
import android.util.Log

/** Logs uncaught exceptions under the app code, then hands them on to the handler set before. */
object TrackException {
    fun initExceptionProcess(context: Context, appCode: Int) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Returns when a Collector is already the default handler, so repeated calls do not stack
        // it.
        if (previous is Collector) return
        Thread.setDefaultUncaughtExceptionHandler(Collector(context.packageName, appCode, previous))
    }

    private class Collector(
        private val packageName: String,
        private val appCode: Int,
        private val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            Log.e("TrackException", "app $appCode ($packageName) uncaught on ${thread.name}", error)
            previous?.uncaughtException(thread, error)
        }
    }
}
