package app.cloudconfig.adapter.api

import android.content.Context
import app.common.Logger

/** What a cloud config client offers to its data source and to the HTTP stack. */
interface CloudConfigContract : ErrorLogger {
    fun checkUpdate(): Boolean

    fun <T> getService(service: Class<T>): T

    fun getVersionInfo(): Pair<String, Int>

    fun onVersionUpdate(version: Int)

    fun onConfigChecked(configType: Int, configId: String, version: Int)

    fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun <T> addExtension(clazz: Class<T>, t: T)

    fun <T> getExtension(clazz: Class<T>): T?

    fun isDebug(): Boolean

    /**
     * ConfigStateObserver writes its update lines through this logger at debug level.
     */
    fun getLogger(): Logger
}
