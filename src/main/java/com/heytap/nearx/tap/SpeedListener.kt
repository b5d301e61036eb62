package com.heytap.nearx.tap

/** Told of each chunk a limited body moves. */
fun interface SpeedListener {
    /**
     * elapsedMs covers the limiter's wait as well as the transfer itself.
     */
    fun onTransfer(bytes: Long, elapsedMs: Long)
}
