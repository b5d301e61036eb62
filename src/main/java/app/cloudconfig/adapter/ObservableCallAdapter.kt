/*
 * Turns a config-interface method call into a query. execute builds QueryParams from the config
 * id, the three resolved types and the method's parameter handlers. It then passes them, with this
 * adapter, to a call from CallFactory. query delegates to the shared CallExecutor. The factory
 * makes Observable<Foo> return types observable with Foo as the entity type, and uses the raw
 * return type otherwise.
 */
package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.CallAdapter
import rx.core.Observable
import app.cloudconfig.adapter.util.TypeUtils
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class ObservableCallAdapter<T, R> protected constructor(private val cloudConfig: CloudConfig, private val returnType: Type, private val entityType: Type, private val isObservable: Boolean) : CallAdapter<T, R>, CallExecutor {

    override fun <ResultT, ReturnT> query(queryParams: QueryParams,
                                          list: List<ResultT>?): ReturnT? {
        return CallExecutor.executor().query(queryParams, list)
    }

    @Throws(IOException::class)
    override fun execute(configId: String?, methodParams: MethodParams, args: Array<Any>): R? {
        // An explicit configId overrides the method's own configCode; the same choice is repeated
        // for CallFactory below.
        val configCode = configId ?: methodParams.configCode
        // Order is return type, entity type, then element type, for example Observable<List<Foo>>,
        // List, Foo.
        val types = arrayOf(returnType, entityType, getEntityType())
        val queryParams = QueryParams(
                configId = configCode,
                classList = types.asList()
        )
        // each handler takes the argument of its own parameter
        var argIndex = 0
        // A parameter without a handler is skipped, and its argument with it.
        methodParams.paramHandlers?.forEach { baseParamHandler ->
            baseParamHandler?.apply(queryParams, args.getOrNull(argIndex)); argIndex++
        }
        // Added after the handlers run, so it carries the query's configId whatever they put.
        queryParams.put("config_code", queryParams.configId)
        return CallFactory.create(cloudConfig, configId
                ?: methodParams.configCode, isObservable)
                .execute(queryParams, this)
    }

    /**
     * For a List entity, the first type argument is unwrapped: List<Foo> gives Foo. When
     * observable, it is unwrapped once more, since Observable<List<Foo>> first yields List<Foo>.
     */
    open fun getEntityType(): Type {
        return if (entityType == MutableList::class.java) {
            var parameterUpperBound = TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType)

            if (isObservable) {
                parameterUpperBound = TypeUtils.getParameterUpperBound(0, parameterUpperBound as ParameterizedType)
            }

            TypeUtils.getRawType(parameterUpperBound)
        } else {
            entityType
        }
    }

    companion object {
        val FACTORY: CallAdapter.Factory = object : CallAdapter.Factory {
            override fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): CallAdapter<*, *>? {
                val rawType = TypeUtils.getRawType(returnType)
                // A non-Observable return type is used directly as the entity type, with
                // isObservable false.
                if (rawType != Observable::class.java) {
                    return ObservableCallAdapter<Any, Any>(cloudConfig, returnType, rawType, false)
                }

                // A raw Observable has no item type to extract, so it is rejected here.
                if (returnType !is ParameterizedType) {
                    throw IllegalStateException(
                            "Observable return type must be parameterized as Observable<Foo> or Observable<? extends Foo>")
                }

                val upperBound = TypeUtils.getParameterUpperBound(0, returnType)
                val itemType = TypeUtils.getRawType(upperBound)
                return ObservableCallAdapter<Any, Any>(cloudConfig, returnType, itemType, true)
            }
        }
    }
}
