package app.cloudconfig.adapter.api

import app.cloudconfig.adapter.Defaults
import app.cloudconfig.adapter.Env

/** The server areas of release clients; their server is the release environment's (Env.hostUrl). */
enum class Area {
    CN;

    /**
     * Each call makes a new host from the release property's current value.
     */
    fun defaultHost(): AreaHost = Defaults.FixedAreaHost(Env.RELEASE.hostUrl())
}
