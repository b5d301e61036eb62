package app.cloudconfig.adapter

import java.util.concurrent.ConcurrentHashMap

/** A client's extensions (HTTP executor, area host, retry policy, statistics, error logger), one per type. */
class ExtensionRegistry {
    private val extensions = ConcurrentHashMap<Class<*>, Any>()

    fun <T> register(clazz: Class<T>, t: T) {
        // Registering the same class again replaces the earlier extension; get gives null for an
        // unregistered class.
        extensions[clazz] = t as Any
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(clazz: Class<T>): T? = extensions[clazz] as T?
}
