/*
 * Each call looks the provider up again through the client, so rows always come from the module it
 * holds for the config at that moment. An observable call also leaves a listener on that provider
 * which re-runs the same query on every change.
 */
package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.ConverterMarker
import app.cloudconfig.adapter.api.DataProvider
import app.cloudconfig.adapter.util.TypeUtils
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import rx.core.Observable
import rx.core.OnSubscribe

/**
 * Runs a service call on a config: its provider's rows, converted to the entity type, shaped by the
 * executor, once or as an Observable that emits again each time the config is updated.
 */
class CallFactory private constructor(private val cloudConfig: CloudConfig, private val configId: String, private val isObservable: Boolean) {

    @Suppress("UNCHECKED_CAST")
    fun <R> execute(queryParams: QueryParams, executor: CallExecutor): R? {
        if (!isObservable) return executor.query(queryParams, rows(queryParams))
        // lateinit lets the listener refer to the Observable before it exists; it must be assigned
        // before addListener, or a change arriving first would throw.
        lateinit var observable: Observable<Any>
        // A null result, such as no rows for a single-row call, is not emitted.
        val listener = { executor.query<Any, Any>(queryParams, rows(queryParams))?.let { observable.notifyNext(it) }; Unit }
        observable = Observable.companion.create(OnSubscribe<Any> { subscriber ->
            executor.query<Any, Any>(queryParams, rows(queryParams))?.let { subscriber.invoke(it) }
        }, { provider().removeListener(listener); Unit })
        provider().addListener(listener)
        return observable as R
    }

    private fun provider(): DataProvider<*> = cloudConfig.getModule(configId, cloudConfig.getConfigTrace(configId).configType)!!

    @Suppress("UNCHECKED_CAST")
    private fun rows(queryParams: QueryParams): List<Any> {
        val provider = provider()
        val entityType = queryParams.classList[2]
        // There is no converter for non-database providers, or when the entity type is a supertype
        // of CoreEntity: a CoreEntity or Any result keeps the rows as read, and any other class
        // goes through the converter from CoreEntity.
        val converter = if (provider !is Defaults.Type1 || TypeUtils.getRawType(entityType).isAssignableFrom(CoreEntity::class.java)) null
        else cloudConfig.findEntityConverter<CoreEntity, Any>(CoreEntity::class.java, entityType)
        val filter = (converter as? ConverterMarker<Map<String, String>>)?.convertQuery(queryParams.queryMap) ?: queryParams.queryMap
        val rows = provider.query(filter)
        return if (converter == null) rows else rows.mapNotNull { converter.convert(it as CoreEntity) }
    }

    companion object {
        fun create(cloudConfig: CloudConfig, configId: String, isObservable: Boolean) = CallFactory(cloudConfig, configId, isObservable)
    }
}
