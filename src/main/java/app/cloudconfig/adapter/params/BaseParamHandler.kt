package app.cloudconfig.adapter.params

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Puts one service-method argument into the call's query (e.g. CountryCodeHandler). */
abstract class BaseParamHandler<T> {
    /**
     * value is null when the argument is null. The handler writes its part into params.
     */
    abstract fun apply(params: QueryParams, value: T?)
}
