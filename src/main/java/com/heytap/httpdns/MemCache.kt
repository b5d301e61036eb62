package com.heytap.httpdns

import java.util.concurrent.ConcurrentHashMap

/** The in-memory cache of the HTTP-DNS managers: a list of entries per key. */
class MemCache<T> {
    private val map = ConcurrentHashMap<String, List<T>>()

    fun store() = this

    /**
     * Never null; an absent key gives an empty list.
     */
    fun get(key: String): List<T> = map[key] ?: emptyList()

    fun put(key: String, value: List<T>) {
        map[key] = value
    }

    fun remove(key: String) {
        map.remove(key)
    }
}
