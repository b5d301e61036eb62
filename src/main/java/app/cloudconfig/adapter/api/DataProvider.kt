package app.cloudconfig.adapter.api

import android.content.Context
import app.cloudconfig.adapter.Defaults
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import java.util.concurrent.CopyOnWriteArraySet

/** A config's data as service calls read it (the rows of a database, a file); tells its listeners when the config changes. */
abstract class DataProvider<out T : Any>(val trace: ConfigTrace) {
    /**
     * A copy-on-write set lets listeners be added or removed while onConfigChanged runs. The same
     * listener object is kept only once.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /** The rows whose columns equal the filter's values (column name to value). */
    abstract fun query(filter: Map<String, String>): List<T>

    /**
     * Listeners get no arguments; each queries the provider again for the new data.
     */
    fun onConfigChanged(trace: ConfigTrace) = listeners.forEach { it() }

    fun addListener(listener: () -> Unit) = listeners.add(listener)

    fun removeListener(listener: () -> Unit) = listeners.remove(listener)

    /** Moves this provider's listeners to the provider that replaces it. */
    fun handOver(provider: DataProvider<*>) {
        // Adding before clearing means a listener may sit in both sets for a moment, but never in
        // neither.
        provider.listeners.addAll(listeners)
        listeners.clear()
    }

    interface Factory<T : Any> {
        fun create(context: Context, trace: ConfigTrace): DataProvider<T>
    }

    companion object {
        fun defaultFactory(): Factory<Any> = Defaults.ProviderFactory
    }
}
