package app.cloudconfig.adapter.api

import app.cloudconfig.adapter.CloudConfig
import java.lang.reflect.Type

/** Turns a config row into the entity a service method returns. */
interface EntityConverter<In, Out> {
    /**
     * A null result drops that row from the call's result in CallFactory.
     */
    fun convert(value: In): Out?

    /** Gives the converter between two types, or null when it has none. */
    open class Factory {
        open fun <In, Out> create(cloudConfig: CloudConfig, inType: Type, outType: Type): EntityConverter<In, Out>? = null
    }

    open class DefaultFactory : Factory()
}
