package com.heytap.httpdns.serverHost

/** A request to the HTTP-DNS server: path, parameters, how to read the reply and when to take it. */
class DnsRequest<T>(val path: String, val tryAllHosts: Boolean) {
    val params = LinkedHashMap<String, String>()
    /**
     * By default every parsed value is accepted, but the default parser gives null, so no answer
     * is taken.
     */
    var validator: (T) -> Boolean = { true }
        private set
    var parser: (ServerHostResponse?) -> T? = { null }
        private set

    fun setEntryValidator(validator: (T) -> Boolean) {
        this.validator = validator
    }

    fun onResponse(parser: (ServerHostResponse?) -> T?) {
        this.parser = parser
    }

    fun addParam(key: String, value: String) {
        params[key] = value
    }
}
