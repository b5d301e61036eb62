package app.cloudconfig.adapter.util

import app.common.Logger

/** The logger of code that has no client at hand: that of the client initialized last. */
object LogUtils {
    /**
     * Volatile, so a logger set on one thread is seen on others. Errors logged before any logger
     * is set are dropped.
     */
    @Volatile
    private var logger: Logger? = null

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    fun error(tag: String, msg: String, throwable: Throwable?) {
        logger?.error(tag, msg, throwable)
    }
}
