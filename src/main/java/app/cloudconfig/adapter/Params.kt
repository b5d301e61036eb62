package app.cloudconfig.adapter

/** What an app tells its client about itself: channel, build number, region, version and custom params. */
data class Params(
    val channel: String = "",
    val buildNo: String = "",
    val region: String = "",
    val versionCode: Int = 0,
    val customParams: Map<String, String> = emptyMap()
) {
    /**
     * Equal product ids with equal params give equal keys, since both classes are data classes.
     */
    fun buildKey(productId: String) = InstanceKey(productId, this)
}

/** The key of a client in the instance cache: its product and params. */
data class InstanceKey(val productId: String, val params: Params)
