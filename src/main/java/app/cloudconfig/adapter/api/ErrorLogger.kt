package app.cloudconfig.adapter.api

/** Takes the errors of a cloud config client. */
interface ErrorLogger {
    /**
     * The throwable is required, so every error comes with its stack trace.
     */
    fun onError(msg: String, throwable: Throwable)
}
