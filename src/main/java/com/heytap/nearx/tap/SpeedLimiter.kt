package com.heytap.nearx.tap

/** Paces transfers to a number of bytes per second; 0 or less means unlimited. */
class SpeedLimiter(@Volatile var bytesPerSecond: Long = 0L) {
    /**
     * The nanoTime when the next bytes may pass; guarded by the lock on acquire.
     */
    private var nextFree = 0L

    /** Blocks until the bytes may pass. */
    @Synchronized
    fun acquire(bytes: Long) {
        val rate = bytesPerSecond
        if (rate <= 0L || bytes <= 0L) return
        val now = System.nanoTime()
        // Idle time earns no credit. Each call books its bytes after the last: 8192 bytes at 4096
        // B/s add 2 s.
        if (nextFree < now) nextFree = now
        nextFree += bytes * 1_000_000_000L / rate
        val wait = nextFree - now
        if (wait > 0L) Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
    }
}
