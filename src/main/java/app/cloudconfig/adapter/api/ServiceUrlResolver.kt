package app.cloudconfig.adapter.api

/** Tells which config (code and type) a service interface reads. */
interface ServiceUrlResolver {
    fun resolveServiceUrl(service: Class<*>): Pair<String, Int>

    companion object {
        private val DEFAULT = object : ServiceUrlResolver {
            // A type of -1 is not positive, so ServiceProxy seeds no config type from it.
            override fun resolveServiceUrl(service: Class<*>) = Pair("", -1)
        }

        fun defaultParser(): ServiceUrlResolver = DEFAULT
    }
}
