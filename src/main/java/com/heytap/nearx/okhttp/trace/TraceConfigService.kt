package com.heytap.nearx.okhttp.trace

import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import rx.core.Observable

/** The trace cloud config: whether calls are traced and the percentage sampled. */
interface TraceConfigService {
    fun settings(): Observable<List<TraceSetting>>

    class TraceSetting {
        @FieldIndex(1)
        @JvmField
        var enable = false

        // Percent sampled: shouldTrace draws 0 to 99, so 30 traces about 30%, 0 traces none and
        // 100 or more traces all.
        @FieldIndex(2)
        @JvmField
        var sampleRatio = 0
    }
}
