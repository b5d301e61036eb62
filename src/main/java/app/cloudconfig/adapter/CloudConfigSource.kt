package app.cloudconfig.adapter

import com.heytap.nearx.cloudconfig.annotation.CountryCode
import rx.core.Observable

/**
 * Finds ClientListener's config server in the area-host config (a database config), by the
 * device's country code; until that config has a host, the client's environment server is used.
 */
class CloudConfigSource {
    @Volatile
    private var serverHost: String? = null

    fun configure(cloudConfig: CloudConfig) {
        // This host serves until the area-host config has a row with a host. A debug client starts
        // on TEST.
        serverHost = (if (cloudConfig.isDebug()) Env.TEST else Env.RELEASE).hostUrl()
        // Type 1 is a database config, and "" asks for the device's own country. The first row
        // with a non-empty host wins. Rows without one leave the host as it is.
        cloudConfig.create(AreaHostService::class.java, AREA_HOST_CONFIG, 1).hosts("").subscribe { hosts ->
            hosts.firstOrNull { !it.getResolvedHost().isNullOrEmpty() }?.let { serverHost = it.getResolvedHost() }
        }
    }

    fun getServerHost(): String? = serverHost

    /** The area-host rows of a country ("" for the device's own). */
    interface AreaHostService {
        fun hosts(@CountryCode(fieldName = "countryCode") countryCode: String): Observable<List<AreaHost>>
    }

    companion object {
        const val AREA_HOST_CONFIG = "area_host"
    }
}
