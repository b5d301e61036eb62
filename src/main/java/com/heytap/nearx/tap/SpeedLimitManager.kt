package com.heytap.nearx.tap

/** Holds the limiter and listener that limited bodies use. */
class SpeedLimitManager private constructor() {
    /**
     * Volatile so swaps show on all threads; bodies already built keep their limiter.
     */
    @Volatile
    var limiter = SpeedLimiter()

    @Volatile
    var listener: SpeedListener? = null

    companion object {
        private val manager = SpeedLimitManager()

        fun getInstance() = manager
    }
}
