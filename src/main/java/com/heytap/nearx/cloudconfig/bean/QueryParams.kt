package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type

/**
 * One service call's query: its config, the types of its result (return, entity, element), the
 * row filter in entity terms (queryMap) and other named values of the call.
 */
class QueryParams(val configId: String, val classList: List<Type>, private val target: Any? = null) {
    val queryMap: MutableMap<String, String> = LinkedHashMap()
    /**
     * Values may be null; a missing key and a null value read alike through get.
     */
    private val params = HashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        params[key] = value
    }

    fun getParams(): Map<String, Any?> = params

    /** The entity the query is made for, when one is given. */
    fun getTarget(): Any? = target
}
