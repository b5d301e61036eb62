package app.cloudconfig.adapter.api

import app.cloudconfig.adapter.CloudConfig

/** Gives a client the URL of its config server's check-update endpoint ("" when none is known). */
interface AreaHost {
    /**
     * FixedAreaHost ignores the client. Other hosts may use the client they are given.
     */
    fun attach(cloudConfig: CloudConfig)

    fun getHost(): String
}
