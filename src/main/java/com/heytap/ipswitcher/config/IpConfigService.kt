package com.heytap.ipswitcher.config

import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import rx.core.Observable

/** The IPv6 switcher's cloud config: the address strategy of each host. */
interface IpConfigService {
    fun strategies(): Observable<List<HostStrategy>>

    class HostStrategy {
        // host comes from column data1 and strategy from data2 of each row.
        @FieldIndex(1)
        @JvmField
        var host = ""

        @FieldIndex(2)
        @JvmField
        var strategy = ""
    }
}
