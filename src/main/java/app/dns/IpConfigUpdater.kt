package app.dns

import app.cloudconfig.adapter.CloudConfig
import com.heytap.ipswitcher.config.IpConfigService
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Feeds the IPv6 switcher of a center with the per-host strategies of the cloud config. */
class IpConfigUpdater {
    private var switcher: IpSwitcherCenter? = null

    /** Puts the IPv6 switcher into the center's lookups. */
    fun attach(center: HeyCenter) {
        // Each call builds a new switcher, which adds another interceptor and event reporter to
        // the center.
        switcher = IpSwitcherCenter(center)
    }

    /** Hands the product's host strategies to the switcher, now and on each update. */
    fun init(cloudConfig: CloudConfig, center: HeyCenter, productId: String) {
        cloudConfig.getService(IpConfigService::class.java).strategies().subscribe { list ->
            center.logger.info("IpConfigUpdater", "$productId strategies: ${list.map { it.host + "=" + it.strategy }}")
            // A list that arrives before attach finds no switcher and is dropped. Each list
            // replaces all earlier strategies.
            switcher?.setStrategies(list.associate { it.host to it.strategy })
        }
    }

    /** Orders or narrows a lookup's addresses by family. */
    fun interface IpAddressFilter {
        fun filter(addresses: List<InetAddress>): List<InetAddress>

        /**
         * sortedBy is stable, so each family keeps the lookup's order: [v6a, v4a, v6b] with
         * ipv4_first gives [v4a, v6a, v6b]. The ipv4 and ipv6 filters may return an empty list.
         */
        object Factory {
            /** ipv4, ipv6: that family only; ipv4_first, ipv6_first: both, that family first; others keep all. */
            fun getFilter(strategy: String): IpAddressFilter = when (strategy) {
                "ipv4" -> IpAddressFilter { list -> list.filterIsInstance<Inet4Address>() }
                "ipv6" -> IpAddressFilter { list -> list.filterIsInstance<Inet6Address>() }
                "ipv4_first" -> IpAddressFilter { list -> list.sortedBy { it !is Inet4Address } }
                "ipv6_first" -> IpAddressFilter { list -> list.sortedBy { it !is Inet6Address } }
                else -> IpAddressFilter { list -> list }
            }
        }
    }
}
