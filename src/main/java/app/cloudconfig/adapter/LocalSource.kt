package app.cloudconfig.adapter

import android.content.Context
import app.cloudconfig.adapter.api.Source

/** A signed config stream in the app's assets. */
class LocalSource(private val name: String, private val context: Context) : Source {
    /**
     * Reads the whole asset into memory and closes the stream, even on failure.
     */
    override fun getBytes(): ByteArray = context.assets.open(name).use { it.readBytes() }
}
