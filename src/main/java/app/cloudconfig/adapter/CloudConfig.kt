/*
 * Builds and caches configuration clients, each keyed by a value derived from the product id and
 * params, and turns service interfaces into proxies whose data comes from per-config data
 * providers. The Builder collects settings, reuses a still-live instance from the weak-reference
 * map or constructs a new one, registers the extensions (statistics, error logger, HTTP client,
 * area host, retry policy, network callback), and only then calls initialize, because
 * initialization reads those extensions. Initialization runs on the scheduler: it loads stored
 * configs, flips the initialized flag, and requests a network update. Update requests share
 * lastUpdateTime, which throttles later checks. Module lookups go through moduleCache unless
 * forced, and config-check callbacks force rebuilds for types 1 to 3.
 */
package app.cloudconfig.adapter

import android.content.Context
import android.content.IntentFilter
import app.common.LogLevel
import app.common.Logger
import app.cloudconfig.adapter.api.Area
import app.cloudconfig.adapter.api.AreaHost
import app.cloudconfig.adapter.api.CallAdapter
import app.cloudconfig.adapter.api.CloudConfigContract
import app.cloudconfig.adapter.api.ConfigStateListener
import app.cloudconfig.adapter.api.DataProvider
import app.cloudconfig.adapter.api.DefaultStatisticsRecorder
import app.cloudconfig.adapter.api.EntityConverter
import app.cloudconfig.adapter.api.ErrorLogger
import app.cloudconfig.adapter.api.ServiceUrlResolver
import app.cloudconfig.adapter.api.Source
import app.cloudconfig.adapter.api.StatisticsRecorder
import app.cloudconfig.update.CacheDirConfig
import app.cloudconfig.update.ConfigDataSource
import app.cloudconfig.adapter.params.BaseParamHandler
import app.cloudconfig.retry.DefaultRetryPolicy
import app.cloudconfig.retry.RetryPolicy
import app.cloudconfig.adapter.util.KeyLoader
import rx.core.Scheduler
import app.cloudconfig.adapter.util.LogUtils
import app.cloudconfig.net.RequestExecutor
import app.cloudconfig.net.NetworkCallback
import com.heytap.nearx.cloudconfig.anotation.AnnotationHandlerFactory
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Builds the CloudConfig instance and manages the instance map.
 * Supports config queries, network change sync and request interval control.
 */
class CloudConfig private constructor(
        private val context: Context,
        private val env: Env,
        private val logger: Logger,
        sampleRatio: Int,
        private val dataProviderFactory: DataProvider.Factory<*>,
        private val entityConverterFactory: EntityConverter.Factory,
        private val entityAdapterFactories: MutableList<CallAdapter.Factory>,
        private val sources: MutableList<Source>,
        private val serviceClasses: List<Class<*>>,
        private val productId: String,
        configSuffix: String,
        private val cloudParams: CloudParams,
        private val fireUntilFetched: Boolean,
        private val networkChangeUpdate: Boolean
) : ErrorLogger, CloudConfigContract {

    /**
     * Converter lookups in createConverter search only this fixed one-element list, so
     * findEntityConverter can only succeed through this factory.
     */
    private val converterFactories: List<EntityConverter.Factory> = listOf(CoreEntityConverter.CONVERTER_FACTORY)

    /**
     * Set only after a successful update request; canUpdateNow and canRequestUpdate measure their
     * throttle windows from it, so a failed request does not delay the next attempt.
     */
    private var lastUpdateTime: Long = 0

    private val serviceProxy = ServiceProxy(this)

    /**
     * Holds the extensions keyed by class; build registers them before initialize, and most
     * behaviour here (network check, error reporting, statistics) looks them up on each call.
     */
    private val serviceRegistry = ExtensionRegistry()

    //缓存模块
    private val moduleCache: MutableMap<String, DataProvider<out Any>> = ConcurrentHashMap()

    //网络监测广播
    private var networkReceiver: NetworkStateReceiver? = null

    /**
     * The productVersion stored here is the baseline that onVersionUpdate compares against before
     * requesting a new update.
     */
    private val configStorage = CacheDirConfig(context, env, productId, configSuffix)
    private val dataSourceManager = ConfigDataSource.Companion.create(this, productId, sampleRatio, configStorage, cloudParams)
    /**
     * Stays false until the initConfigs callback in initialize sets it; refreshConfig and
     * getModule skip network refreshes while it is false.
     */
    private val initialized = AtomicBoolean(false)


    /**
     * Errors are forwarded only if an ErrorLogger extension was registered; build adds one only
     * when the builder had an exception handler, otherwise the call does nothing.
     */
    override fun onError(msg: String, throwable: Throwable) {
        getExtension(ErrorLogger::class.java)?.onError(msg, throwable)
    }

    /**
     * 注册cloud上配置的TAG,用于检测
     */
    private fun registerServiceNames(classes: Array<out Class<*>>?) {
        // Null or empty input returns before any registration or update check.
        if (classes.isNullOrEmpty()) {
            return
        }
        // Each class is mapped to its config id (the first element of the pair from
        // innerConfigInfo) before registration.
        dataSourceManager.registerConfigList(classes.map { innerConfigInfo(it).first })
        // Non-forced, so this request is still subject to the two-minute window in canUpdateNow.
        checkUpdate()
    }

    /**
     * 只查询云控状态
     */
    fun checkUpdate(force: Boolean): Boolean {
        // Short-circuit order matters: no network means neither throttle is checked nor a request
        // sent, and a throttled call never reaches innerForceUpdate; true means a request was made
        // and succeeded.
        return isNetworkAvailable() && canUpdateNow(force) && innerForceUpdate()
    }


    override fun checkUpdate() = checkUpdate(false)

    /**
     * An empty tag list is passed by default when no specific configs are named.
     */
    private fun innerForceUpdate(tags: MutableList<String> = ArrayList()): Boolean {
        val checkUpdateSuccess = dataSourceManager.checkUpdateForKeys(context, tags)
        // Only a successful check moves lastUpdateTime forward.
        if (checkUpdateSuccess)
            lastUpdateTime = System.currentTimeMillis()
        return checkUpdateSuccess
    }

    /**
     * Creates a proxy for the given service interface.
     */
    override fun <T> getService(service: Class<T>): T {
        return serviceProxy.newProxy(service)
    }

    fun refreshConfig(configId: String) {
        // Before initialization finishes this is a no-op, so early refreshes are not queued.
        if (!initialized.get()) return
        // The current network state is passed along, so the data source decides how to handle an
        // offline refresh.
        dataSourceManager.checkConfigUpdate(context, configId, isNetworkAvailable())
    }

    fun isInitialized() = initialized.get()

    /**
     * The first element of the returned pair is used elsewhere as the config id.
     */
    fun innerConfigInfo(service: Class<*>): Pair<String, Int> {
        return serviceProxy.configInfo(service)
    }

    fun getConfigTrace(configId: String): ConfigTrace {
        return dataSourceManager.taskManager.trace(configId)
    }

    fun getStateListener(): ConfigStateListener {
        return dataSourceManager.taskManager
    }

    fun getRegionCode(): String {
        return cloudParams.region
    }


    /**
     * Returns the cached provider unless force is true or the id is absent; otherwise it builds a
     * new provider and replaces the cache entry.
     */
    fun getModule(moduleId: String, type: Int, force: Boolean = false): (DataProvider<out Any>)? {

        val module: DataProvider<out Any>?
        if (!force && moduleCache.containsKey(moduleId)) {
            // The cache is a ConcurrentHashMap and can't hold nulls, so an id that is present
            // always yields a provider.
            module = moduleCache[moduleId]
        } else {
            val trace: ConfigTrace = getConfigTrace(moduleId).apply {
                // A type already recorded on the trace wins; the caller's type is used only when
                // the trace still holds 0.
                if (this.configType == 0) {
                    this.configType = type
                }
            }

            // A network refresh is started only after initialization and only when the trace
            // reports it needs one.
            if (isInitialized() && trace.needRefresh()) {
                refreshConfig(moduleId)
            }

            val provider = dataProviderFactory.create(
                    context,
                    trace
            ).apply {
                // The observer receives this provider, the trace and the type, so later state
                // changes on the trace reach the provider that was just created.
                trace.addObserver(ConfigStateObserver(this, trace, this@CloudConfig, type, moduleId))
            }

            //add config to monitor
            serviceProxy.moduleTracker().track(provider)
            // On a forced rebuild this overwrites the previous provider for the same id.
            moduleCache[moduleId] = provider
            module = provider
        }

        return module
    }

    /**
     * Must run after build has registered the AreaHost, RetryPolicy and NetworkCallback
     * extensions, because each is read here or in the scheduled task.
     */
    private fun initialize() {
        getExtension(AreaHost::class.java)?.attach(this@CloudConfig)
        LogUtils.setLogger(logger)
        // Receiver registration, key loading and config loading run inside this scheduled task, so
        // build returns before they finish.
        Scheduler.companion.execute(Runnable {
            if (networkChangeUpdate) {

                // The receiver is registered only when network-change updates were requested in
                // the builder.
                val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                networkReceiver = NetworkStateReceiver(this@CloudConfig, configStorage).also { receiver ->
                    context.registerReceiver(receiver, filter, "android.permission.CHANGE_NETWORK_STATE", null)
                }
            }
            KeyLoader.load(context, "")
            getExtension(RetryPolicy::class.java)?.init(this@CloudConfig, context, cloudParams)

            // Each service class passed to the builder supplies one config id for the initial
            // load.
            val configIds = serviceClasses.map { innerConfigInfo(it).first }
            // The callback fires after initConfigs has loaded stored configs; stateListener
            // reports that this local load is complete.
            dataSourceManager.initConfigs(context, sources, configIds) { _, stateListener ->

                if (!fireUntilFetched) {

                    //可以让服务加载
                    initialized.set(true)
                }

                //调用从前置存储加载的是否完成的回调
                stateListener.invoke()

                // With fireUntilFetched set, the flag stays false until this branch, so services
                // wait for the first network attempt; compareAndSet leaves an already-true flag
                // unchanged.
                if (isNetworkAvailable()) {
                    val requestUpdate = innerForceUpdate()
                    initialized.compareAndSet(false, true)
                    logDebug("on ConfigInstance initialized , net checkUpdating ${if (requestUpdate) "success" else "failed"}, and fireUntilFetched[$fireUntilFetched]\n")
                    // A successful update ends the callback here; otherwise, including the offline
                    // case, control falls through to failCheckingConfigs.
                    if (requestUpdate) return@initConfigs
                } else {
                    initialized.compareAndSet(false, true)
                }

                dataSourceManager.failCheckingConfigs()
            }

        })
    }

    /**
     * A non-empty configId is bound to the service before the proxy is created; an empty one is
     * logged as an error but a service is still created.
     */
    fun <T> create(service: Class<T>, configId: String, configType: Int): T {
        if (configId.isNotEmpty()) {
            serviceProxy.bindConfig(service, configId, configType)
        } else {
            logger.error("Create", "create\u65b9\u6cd5\u4e2d\u914d\u7f6e\u9879config_code \u53c2\u6570\u6ca1\u6709\u8bbe\u7f6e\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e...")
        }
        return serviceProxy.createService(service, configId, configType)
    }

    /**
     * 查询productID，version
     */

    override fun getVersionInfo(): Pair<String, Int> {
        // The version comes from configStorage, the same value onVersionUpdate compares a pushed
        // version against.
        return Pair(productId, configStorage.productVersion())
    }

    /**
     * Synchronized so two concurrent notifications can't both pass the throttle check before
     * lastUpdateTime changes.
     */
    @Synchronized
    override fun onVersionUpdate(version: Int) {

        logDebug("notify Update :productId $productId, new version $version")

        // Uses the 90-second window of canRequestUpdate, not the two-minute one of checkUpdate.
        if (isNetworkAvailable() && canRequestUpdate()) {
            // Only a strictly newer version triggers a request; equal or older versions are
            // ignored.
            if (version > configStorage.productVersion()) {
                innerForceUpdate()
            }
        }
    }
    /**
     *  item config update listener
     */
    override fun onConfigChecked(configType: Int, configId: String, version: Int) {

        logDebug("onConfigChecked: NetWork configType:$configType, configId:$configId, version:$version", "ConfigState")

        // Types 1, 2 and 3 share one rule: if the cached item is not the matching Defaults type,
        // the module is rebuilt with force = true; an absent entry also counts as not matching.
        when (configType) {
            1 -> {
                val dynamicItem = moduleCache[configId]
                if (dynamicItem !is Defaults.Type1) {
                    getModule(configId, 1, true)
                }
            }
            2 -> {
                val mapItem = moduleCache[configId]
                if (mapItem !is Defaults.Type2) {
                    getModule(configId, 2, true)
                }
            }
            3 -> {
                val transItem = moduleCache[configId]
                if (transItem !is Defaults.Type3) {
                    getModule(configId, 3, true)
                }
            }
            else -> logDebug("NewWork excation configType：$configType,configId:$configId,version:$version", "ConfigCheck")
        }
    }

    override fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        // The category, event id and map are forwarded unchanged, with a fixed numeric id added;
        // nothing is recorded if no StatisticsRecorder extension is present.
        getExtension(StatisticsRecorder::class.java)?.recordEvent(context, 20246, categoryId, eventId, map)
    }

    // Allows a forced update or one more than two minutes after the last update.
    private fun canUpdateNow(update: Boolean): Boolean {
        // The window is 120000 ms; for example, 100000 ms after the last success a non-forced
        // check is refused, while 130000 ms after it passes.
        return if (System.currentTimeMillis() - lastUpdateTime > 120000 || update) {
            true
        } else {
            logWarning("you has already requested in last 90 seconds [Gateway version checker] from CheckUpdate", "Update($productId)")
            false
        }
    }

    private fun canRequestUpdate(): Boolean {
        // The threshold 60 * 1000 * 1.5 is 90000 ms, compared as a Double; 80000 ms since the last
        // success is refused, 95000 ms passes.
        return if (System.currentTimeMillis() - lastUpdateTime > 60 * 1000 * 1.5) {
            true
        } else {
            logWarning("you has already requested in last 90 seconds [Gateway version checker] form Gateway", "Update($productId)")
            false
        }
    }


    fun <H : Any> loadServiceMethod(method: Method, index: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): (BaseParamHandler<H>)? {
        return serviceProxy.findParamHandler(method, index, type, annotations, annotation)
    }

    fun registerServices(parser: ServiceUrlResolver?, vararg clazz: Class<*>) {
        // Nothing is registered for a null parser or the default parser, so setServices without a
        // custom parser leaves serviceProxy unchanged.
        if (parser != null && parser != ServiceUrlResolver.defaultParser())
            serviceProxy.registerServices(parser, env, logger, *clazz)
    }

    fun setAnnotationParser(annotationParser: AnnotationHandlerFactory) {
        serviceProxy.setAnnotationParser(annotationParser)
    }

    override fun <T> addExtension(clazz: Class<T>, t: T) {
        serviceRegistry.register(clazz, t)
    }


    override fun <T> getExtension(clazz: Class<T>): T? {
        return serviceRegistry.get(clazz)
    }

    fun isNetworkAvailable(): Boolean {
        // Without a NetworkCallback extension this reports no network; build always registers one,
        // the default callback if none was set.
        return getExtension(NetworkCallback::class.java)?.isNetworkAvailable() ?: false
    }

    fun getContext(): Context {
        return context
    }

    override fun getLogger(): Logger {
        return logger
    }

    /**
     * Factories already present are ignored, so each factory appears at most once.
     */
    fun addEntityAdapterFactory(index: Int, entityAdapterFactory: CallAdapter.Factory) {
        if (entityAdapterFactories.contains(entityAdapterFactory)) {
            return
        }

        // Any index at or past the end appends; a negative index is clamped to 0. For example,
        // with 2 factories, index 5 appends at position 2 and index -3 inserts at position 0.
        if (index >= entityAdapterFactories.size) {
            entityAdapterFactories.add(entityAdapterFactory)
        } else {
            entityAdapterFactories.add(max(0, index), entityAdapterFactory)
        }
    }

    override fun isDebug(): Boolean {
        return env.isDebug()
    }

    fun isFireUntilFetched(): Boolean {
        return fireUntilFetched
    }

    fun addSource(iSource: Source): CloudConfig {
        sources.add(iSource)
        return this
    }

    fun findCallAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> {
        return createCallAdapter(null, returnType, annotations)
    }

    fun <In, Out> findEntityConverter(inType: Type, outType: Type): EntityConverter<In, Out>? {
        return createConverter(null, inType, outType)
    }

    /** private method **/
    private fun logDebug(message: String, category: String = "CloudConfig") {
        logger.debug(category, message)
    }

    private fun logWarning(message: String, category: String = "CloudConfig") {
        logger.warn(category, message)
    }

    private fun logCloudWarning(message: String) {
        logger.warn("CloudConfig", message)
    }

    private fun createCallAdapter(factory: CallAdapter.Factory?, returnType: Type?, annotations: Array<Annotation>?): CallAdapter<*, *> {
        require(returnType != null) { "returnType == null" }
        require(annotations != null) { "annotations == null" }
        // A null factory gives indexOf -1, so start is 0 and every factory is tried; a given
        // factory resumes the search after its own position.
        val start = entityAdapterFactories.indexOf(factory) + 1
        for (i in start until entityAdapterFactories.size) {
            // The first factory returning a non-null adapter wins, so list order sets priority;
            // addEntityAdapterFactory with index 0 puts a factory ahead of
            // ObservableCallAdapter.FACTORY.
            val adapter = entityAdapterFactories[i].get(returnType, annotations, this)
            if (adapter != null) {
                return adapter
            }
        }

        val builder = StringBuilder("Could not locate call adapter for ")
                .append(returnType)
                .append(".\n")
        // The Skipped section is written only when the search started after a given factory.
        if (factory != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(entityAdapterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until entityAdapterFactories.size) {
            builder.append("\n   * ").append(entityAdapterFactories[i].javaClass.name)
        }
        // When no factory matches, the call fails with a message listing the skipped and tried
        // factories rather than returning null.
        throw IllegalArgumentException(builder.toString())
    }

    private fun <F, T> createConverter(
            factory: EntityConverter.Factory?,
            from: Type,
            to: Type): EntityConverter<F, T>? {

        // Same search as createCallAdapter: null means start at 0; the first non-null converter is
        // returned, otherwise an IllegalArgumentException names the factories.
        val start = converterFactories.indexOf(factory) + 1
        for (i in start until converterFactories.size) {
            val converter = converterFactories[i].create<F, T>(this, from, to)
            if (converter != null) {
                return converter
            }
        }

        val builder = StringBuilder("Could not locate converter from ")
                .append(from)
                .append("")
                .append(to)
                .append(".\n")
        if (factory != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(converterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        for (i in start until converterFactories.size) {
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }


    /**
     * Settings take effect only in build; if a live instance already exists for the build key,
     * most of them are only compared and reported as warnings.
     */
    class Builder {
        private var env: Env = Env.RELEASE
        /**
         * setEnv raises this to verbose for debug environments, so a later setLogLevel call
         * overrides it and an earlier one is overwritten.
         */
        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR
        private var logHook: Logger.LogHook? = null
        private var areaHost: AreaHost? = null
        private var area: Area = Area.CN
        private var productIdValue: String = ""
        private var configDir: String = ""
        private var localConfigs: Array<String>? = null
        private var sources: MutableList<Source> = ArrayList()
        private var serviceClasses: Array<out Class<*>>? = null
        private var exceptionHandler: ErrorLogger? = null
        private var statisticHandler: StatisticsRecorder? = null
        /**
         * Clamped to the range 1 to 100 by setStatisticHandler and passed to the data source
         * manager as the sample ratio.
         */
        private var statisticRatio: Int = 100
        private var serviceParser: ServiceUrlResolver = ServiceUrlResolver.defaultParser()
        private var dataProviderFactory: DataProvider.Factory<*> = DataProvider.defaultFactory()
        private var entityConverterFactory: EntityConverter.Factory = CoreEntityConverter.DEFAULT_FACTORY
        private var entityAdapterFactories: MutableList<CallAdapter.Factory> = mutableListOf(ObservableCallAdapter.FACTORY)
        private var params: Params = Params()
        private var httpClient: RequestExecutor = RequestExecutor.defaultClient()
        private var networkCallback: NetworkCallback = NetworkCallback.defaultCallback()
        private var fireUntilFetched: Boolean = false
        private var retryPolicy: RetryPolicy? = null
        private var networkChangeUpdate: Boolean = false

        private fun buildCloudParams(params: Params, context: Context): CloudParams {
            val deviceInfo = DeviceInfo(context)
            val appId = context.packageName ?: ""
            val model = deviceInfo.model
            val sdkInt = deviceInfo.sdkInt
            val romVersion = deviceInfo.romVersion
            // The region is trimmed and upper-cased, so " cn " and "CN" give the same value.
            val region = params.region.trim().uppercase()
            val channel = params.channel
            val buildNo = params.buildNo
            // Only the last four digits are kept; for example, a versionCode of 1234567 becomes
            // 4567.
            val versionCode = params.versionCode % 10000
            val customParams = params.customParams.toMutableMap()
            return CloudParams(appId, region, model, sdkInt, buildNo, channel,
                    romVersion = romVersion, appVersion = versionCode, customParams = customParams)
        }

        // Warns about builder settings that differ from the cached instance.
        private fun checkCachedInstance(instance: CloudConfig) {
            // Settings that can't change on an existing instance are only compared here and logged
            // as warnings; the cached instance keeps its own.
            if (env.ordinal != instance.env.ordinal) {
                instance.logCloudWarning("you have set different apiEnv with same cloudInstance[$productIdValue], current env is ${instance.env}")
            }
            if (httpClient != instance.getExtension(RequestExecutor::class.java)) {
                instance.logCloudWarning("you have reset httpClient with cloudInstance[$productIdValue]")
            }
            if (exceptionHandler != null && exceptionHandler != instance.getExtension(ErrorLogger::class.java)) {
                instance.logCloudWarning("you have reset ExceptionHandler with cloudInstance[$productIdValue]")
            }
            if (statisticHandler != null && statisticHandler != instance.getExtension(StatisticsRecorder::class.java)) {
                instance.logCloudWarning("you have reset StatisticHandler with cloudInstance[$productIdValue]")
            }
            if (retryPolicy != null && retryPolicy != instance.getExtension(RetryPolicy::class.java)) {
                instance.logCloudWarning("you have reset IRetryPolicy with cloudInstance[$productIdValue]")
            }
            if (networkCallback != instance.getExtension(NetworkCallback::class.java)) {
                instance.logCloudWarning("you have reset INetworkCallback with cloudInstance[$productIdValue]")
            }
            if (dataProviderFactory != instance.dataProviderFactory) {
                instance.logCloudWarning("you have set different dataProviderFactory with same cloudInstance[$productIdValue]..")
            }
            if (entityConverterFactory != instance.entityConverterFactory) {
                instance.logCloudWarning("you have set different entityConverterFactory with same cloudInstance[$productIdValue]..")
            }
            if (entityAdapterFactories != instance.entityAdapterFactories) {
                instance.logCloudWarning("you have set different entityAdaptFactories with same cloudInstance[$productIdValue]..")
            }
            // The log hook is the one setting applied to the cached instance, by installing it on
            // that instance's logger.
            if (logHook != null) {
                instance.getLogger().setLogHook(logHook!!)
            }
            // Services are registered again only for a non-default parser and a non-empty class
            // list, matching the condition in build.
            if (serviceParser != ServiceUrlResolver.defaultParser()) {
                if (serviceClasses != null && serviceClasses!!.isNotEmpty()) {
                    instance.registerServices(serviceParser, *serviceClasses!!)
                }
            }
            // Registers the builder's config ids on the cached instance and triggers a throttled
            // update check; null or empty classes make this a no-op.
            instance.registerServiceNames(serviceClasses)
            instance.getLogger().info("CloudConfig", "use cached cloudConfig Instance...")
        }

        fun setEnv(env: Env): Builder {
            this.env = env
            if (this.env.isDebug()) {
                this.logLevel =  LogLevel.LEVEL_VERBOSE
            }
            return this
        }

        fun setLogLevel(logLevel: LogLevel) = apply {
            this.logLevel = logLevel
        }

        fun setProductId(productId: String) = apply {
            productIdValue = productId
        }

        fun setHttpClient(client: RequestExecutor) = apply {
            httpClient = client
        }

        fun setAreaHost(areaHost: AreaHost) = apply {
            this.areaHost = areaHost
        }

        fun setExceptionHandler(exceptionHandler: ErrorLogger) = apply {
            this.exceptionHandler = exceptionHandler
        }

        fun setParams(params: Params) = apply {
            this.params = params
        }

        fun setServices(parser: ServiceUrlResolver?, vararg clazz: Class<*>): Builder {
            // The vararg array replaces any earlier classes; a null parser keeps the current one.
            serviceClasses = clazz
            if (parser != null) {
                serviceParser = parser
            }
            return this
        }

        @JvmOverloads
        fun setStatisticHandler(statisticHandler: StatisticsRecorder, maxCount: Int = 100): Builder {
            this.statisticHandler = statisticHandler
            // The ratio is clamped to 1..100; for example, 0 becomes 1 and 250 becomes 100.
            statisticRatio = min(max(1, maxCount), 100)
            return this
        }

        fun build(context: Context): CloudConfig {

            // A blank product id fails with IllegalArgumentException before any instance lookup or
            // creation.
            require(!productIdValue.isNullOrBlank()) { "ensure you have set correct product id before use configs!" }

            // Debug environments get a fixed host from env.hostUrl; otherwise the host comes from
            // the area, which defaults to CN.
            if (areaHost == null) {
                areaHost = if (env.isDebug()) {
                    Defaults.FixedAreaHost(env.hostUrl())
                } else {
                    area.defaultHost()
                }
            }
            if (localConfigs != null) {
                // Each local config name becomes a LocalSource appended to the shared sources list
                // that is passed to the constructor below.
                sources.addAll(localConfigs!!.map { LocalSource(it, context) })
            }

            val logger = Logger(logLevel, "NearX.CloudConfig($productIdValue)")
            if (logHook != null) {
                logger.setLogHook(logHook!!)
            }

            val buildKey = params.buildKey(productIdValue)
            // An entry whose weak reference has been cleared is treated as absent, so a fresh
            // instance is built and replaces it.
            if (instanceMap[buildKey] != null && instanceMap[buildKey]!!.get() != null) {
                return instanceMap[buildKey]!!.get()!!.apply {
                    checkCachedInstance(this)
                }
            }

            // The application context is stored rather than the given context, so the instance
            // does not hold an Activity.
            val cloudConfig = CloudConfig(
                    context.applicationContext,
                    env,
                    logger,
                    statisticRatio,
                    dataProviderFactory,
                    entityConverterFactory,
                    entityAdapterFactories,
                    sources,
                    serviceClasses?.toMutableList() ?: ArrayList(),
                    productIdValue,
                    configDir,
                    buildCloudParams(params, context),
                    fireUntilFetched,
                    networkChangeUpdate
            )
            // The entry is stored before initialize, so a build call with the same key from here
            // on gets this instance.
            instanceMap[buildKey] = WeakReference(cloudConfig)

            // A default statistics recorder is used when none was set, so recordEvent always finds
            // an extension on new instances.
            cloudConfig.addExtension(StatisticsRecorder::class.java,
                    statisticHandler ?: DefaultStatisticsRecorder(context.applicationContext, logger))
            if (exceptionHandler != null) {
                cloudConfig.addExtension(ErrorLogger::class.java, exceptionHandler!!)
            }
            cloudConfig.addExtension(RequestExecutor::class.java, httpClient)
            cloudConfig.addExtension(AreaHost::class.java, areaHost!!)
            cloudConfig.addExtension(RetryPolicy::class.java, retryPolicy ?: DefaultRetryPolicy())
            cloudConfig.addExtension(NetworkCallback::class.java, networkCallback)
            // Services are registered through the parser before initialize, which then reads their
            // config ids.
            if (!serviceClasses.isNullOrEmpty()) {
                cloudConfig.registerServices(serviceParser, *serviceClasses!!)
            }
            cloudConfig.initialize()
            return cloudConfig
        }
    }

    /** Reads Android system properties (android.os.SystemProperties, reached by reflection). */
    object PropertyReader {
        /**
         * The lookup uses reflection, and invoke receives a null receiver because get is a static
         * method; the default is returned as given by that method.
         */
        fun read(key: String, def: String): String =
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java, String::class.java).invoke(null, key, def) as String
    }

    companion object {

        /**
         * Values are weak references, so an instance that nothing else holds can be
         * garbage-collected, and build then creates a new one for that key.
         */
        val instanceMap: MutableMap<InstanceKey, WeakReference<CloudConfig>> by lazy {
            ConcurrentHashMap<InstanceKey, WeakReference<CloudConfig>>()
        }
    }
}
