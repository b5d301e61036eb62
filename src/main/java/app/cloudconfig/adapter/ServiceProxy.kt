package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.CallAdapter
import app.cloudconfig.adapter.api.DataProvider
import app.cloudconfig.adapter.api.ServiceUrlResolver
import app.cloudconfig.adapter.params.BaseParamHandler
import app.common.Logger
import com.heytap.nearx.cloudconfig.anotation.AnnotationHandlerFactory
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Makes the proxies of config service interfaces: a call runs through the call adapter of its
 * return type, with its method's config code and one parameter handler per parameter.
 */
class ServiceProxy(private val cloudConfig: CloudConfig) {
    /**
     * Each service interface maps to its config (code, type). Registration or bindConfig fills
     * this map, and method params read it.
     */
    private val configs = ConcurrentHashMap<Class<*>, Pair<String, Int>>()
    /**
     * Params are built once per method and cached. A later bindConfig does not change a config
     * code already cached here.
     */
    private val methods = ConcurrentHashMap<Method, MethodParams>()
    /**
     * Copy-on-write: factories are added rarely and read on each new method. addIfAbsent keeps the
     * same factory from being added twice.
     */
    private val handlerFactories = CopyOnWriteArrayList<AnnotationHandlerFactory>()
    private val tracker = ModuleTracker()

    fun moduleTracker() = tracker

    /** The config (code and type) a service reads; ("", 0) when it is unknown. */
    fun configInfo(service: Class<*>): Pair<String, Int> = configs[service] ?: Pair("", 0)

    fun bindConfig(service: Class<*>, configId: String, configType: Int) {
        configs[service] = Pair(configId, configType)
    }

    /**
     * The default resolver gives ("", -1), which seedType ignores.
     */
    fun registerServices(parser: ServiceUrlResolver, env: Env, logger: Logger, vararg clazz: Class<*>) = clazz.forEach {
        val info = parser.resolveServiceUrl(it)
        configs[it] = info
        seedType(info.first, info.second)
        logger.debug("ServiceProxy", "[$env] ${it.name} reads config $info")
    }

    fun setAnnotationParser(factory: AnnotationHandlerFactory) {
        handlerFactories.addIfAbsent(factory)
    }

    /**
     * The first factory that supports the annotation makes the handler. The result is null when
     * none does.
     */
    fun <H> findParamHandler(method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): BaseParamHandler<H>? =
        handlerFactories.firstOrNull { it.supports(annotation) }?.createHandler(cloudConfig, method, index, type, annotations, annotation)

    fun <T> newProxy(service: Class<T>): T = createService(service, "", 0)

    /** A proxy of service reading configId, or, when it is empty, the config the service is registered with. */
    @Suppress("UNCHECKED_CAST")
    fun <T> createService(service: Class<T>, configId: String, configType: Int): T {
        seedType(configId, configType)
        // Each call looks up the call adapter for the method's return type again.
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            val adapter = cloudConfig.findCallAdapter(method.genericReturnType, method.annotations) as CallAdapter<Any, Any>
            // An empty configId is passed as null. Proxy gives null args to a no-argument method,
            // so an empty array is passed instead.
            adapter.execute(configId.ifEmpty { null }, methodParams(method), (args ?: emptyArray<Any>()) as Array<Any>)
        } as T
    }

    /** A config's type is known from its service before its trace learns it from the server. */
    private fun seedType(configId: String, configType: Int) {
        // Only a positive type for a named config is seeded, and it never replaces a type the
        // trace already has.
        if (configId.isNotEmpty() && configType > 0) cloudConfig.getConfigTrace(configId).run { if (this.configType == 0) this.configType = configType }
    }

    private fun methodParams(method: Method) = methods.getOrPut(method) {
        val annotations = method.parameterAnnotations
        // For each parameter, the first annotation a factory handles gives the handler; a
        // parameter with none gets null.
        MethodParams(configInfo(method.declaringClass).first, Array(annotations.size) { i ->
            annotations[i].firstNotNullOfOrNull { findParamHandler<Any?>(method, i, method.genericParameterTypes[i], annotations[i], it) }
        })
    }

    /** Keeps the latest data provider of each config; a provider that replaces another takes over its listeners. */
    class ModuleTracker {
        private val providers = ConcurrentHashMap<String, DataProvider<*>>()

        fun track(provider: DataProvider<*>) {
            // put returns the provider it replaced, and that provider's listeners move to the new
            // one, so observables keep hearing updates. Tracking the same provider again does
            // nothing.
            providers.put(provider.trace.configCode, provider)?.takeIf { it !== provider }?.handOver(provider)
        }
    }
}
