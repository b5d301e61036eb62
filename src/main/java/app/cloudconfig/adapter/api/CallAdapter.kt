package app.cloudconfig.adapter.api

import app.cloudconfig.adapter.CloudConfig
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Type

/** Runs a call of a config service method and gives its result in the method's return type. */
interface CallAdapter<T, R> {
    /**
     * configId is null when the service's own config is meant. args is empty, never null, for a
     * method without arguments.
     */
    fun execute(configId: String?, methodParams: MethodParams, args: Array<Any>): R?

    /** Gives the adapter for a return type, or null when it does not serve that type. */
    interface Factory {
        fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): CallAdapter<*, *>?
    }
}
