/*
 * Counts recorded check failures in an atomic counter and turns the count into a delay that grows
 * linearly. init and reset set the count back to zero.
 */
package app.cloudconfig.retry

import android.content.Context
import app.cloudconfig.adapter.CloudConfig
import app.cloudconfig.adapter.CloudParams
import java.util.concurrent.atomic.AtomicInteger

/** Allows 10 s more per failed check since the last success. */
class DefaultRetryPolicy : RetryPolicy {
    private val failures = AtomicInteger()

    override fun init(cloudConfig: CloudConfig, context: Context, cloudParams: CloudParams) = reset()

    override fun recordCheckTime(time: String) {
        failures.incrementAndGet()
    }

    /**
     * With no failures this gives 10 000 ms; after three recorded failures it gives 40 000 ms.
     */
    override fun nextDelay() = 10_000L * (failures.get() + 1)

    override fun reset() = failures.set(0)
}
