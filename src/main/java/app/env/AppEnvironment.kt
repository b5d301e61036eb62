package app.env

import com.heytap.nearx.okhttp.trace.TraceSettingStore

/** The call tracker (trace part): decides from its store which calls are traced. */
class AppEnvironment(private val store: TraceSettingStore) {
    /**
     * Nothing is cached here; every call asks the store again.
     */
    fun shouldTrace() = store.shouldTrace()
}
