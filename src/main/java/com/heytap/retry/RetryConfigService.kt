package com.heytap.retry

import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import rx.core.Observable

/** The retry cloud config: the connect retries allowed for each host. */
interface RetryConfigService {
    fun retries(): Observable<List<HostRetry>>

    class HostRetry {
        // Field 1 of each row is the host, field 2 its retry count.
        @FieldIndex(1)
        @JvmField
        var host = ""

        @FieldIndex(2)
        @JvmField
        var times = 0
    }
}
