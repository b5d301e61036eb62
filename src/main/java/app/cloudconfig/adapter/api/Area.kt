package app.cloudconfig.adapter.api

import app.cloudconfig.adapter.Defaults

/** The server areas of release clients; an area's server is set by the system property cloudconfig.host.<area>. */
enum class Area {
    CN;

    fun defaultHost(): AreaHost = Defaults.FixedAreaHost(System.getProperty("cloudconfig.host.$name", ""))
}
