package app.cloudconfig.adapter.api

/** A signed config stream shipped with the app. */
interface Source {
    /**
     * The whole stream at once; LocalSource reads it fully into memory.
     */
    fun getBytes(): ByteArray
}
