package app.cloudconfig.retry

import android.content.Context
import app.cloudconfig.adapter.CloudConfig
import app.cloudconfig.adapter.CloudParams

/** Counts a client's failed checks and gives the wait (ms) allowed for its next download, which grows with them. */
interface RetryPolicy {
    fun init(cloudConfig: CloudConfig, context: Context, cloudParams: CloudParams)

    /**
     * Each call counts as one failed check.
     */
    fun recordCheckTime(time: String)

    fun nextDelay(): Long

    /**
     * Sets the count back to zero, so the wait returns to its smallest value.
     */
    fun reset()
}
