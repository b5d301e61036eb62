/*
 * Supplies a config-check endpoint built from a server host, registers with a CloudConfig an
 * annotation parser and a call-adapter factory, and tracks per-config load state. The nested
 * factory chooses an adapter only for AreaHost results, either plain, as a List, or wrapped in
 * Observable, and the adapter fills in hosts for each country code before handing the list to its
 * superclass. When nothing matches or a match has no resolved host, it derives a regional host
 * name and keeps it only if a DNS lookup succeeds. ConfigStateManager keeps one ConfigTrace per
 * config id, sets a numeric status for each event, then forwards the event to registered listeners
 * and, for some events, to a ConfigDataSource.
 */
package app.cloudconfig.adapter

import android.net.Uri
import app.cloudconfig.adapter.api.CallAdapter
import app.cloudconfig.adapter.api.ConfigStateListener
import app.cloudconfig.update.CacheDirConfig
import app.cloudconfig.update.ConfigDataSource
import rx.core.Observable
import app.cloudconfig.adapter.util.TypeUtils
import app.common.Logger
import com.heytap.nearx.cloudconfig.bean.ConfigItem
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ClientListener : app.cloudconfig.adapter.api.AreaHost {

    /**
     * Returns an empty string when the helper has no host, so callers can test for emptiness;
     * otherwise a host value h yields "h/v2/checkUpdate".
     */
    override fun getHost(): String {
        val host = updateHelper.getServerHost()
        if (host.isNullOrEmpty()) return ""
        return "$host/v2/checkUpdate"
    }

    /**
     * Only usable after attach has passed it a CloudConfig through configure.
     */
    private val updateHelper = CloudConfigSource()

    /**
     * Registers the parser and the area adapter factory, passing index 0 to
     * addEntityAdapterFactory, before handing the same CloudConfig to the update helper.
     */
    override fun attach(cloudConfig: CloudConfig) {
        cloudConfig.setAnnotationParser(CountryCodeHandler.FACTORY)
        cloudConfig.addEntityAdapterFactory(
            0,
            DynamicAreaAdapterFactory.factory
        )
        updateHelper.configure(cloudConfig)
    }

    /**
     * Adapter for AreaHost lookups; isObservable tells the ObservableCallAdapter base whether
     * results are wrapped in Observable or returned directly.
     */
    class DynamicAreaAdapterFactory<T, R> constructor(
        cloudConfig: CloudConfig,
        returnType: Type,
        entityType: Type,
        isObservable: Boolean
    ) :
        ObservableCallAdapter<T, R>(cloudConfig, returnType, entityType, isObservable) {

        companion object {
            val factory: CallAdapter.Factory =
                object : CallAdapter.Factory {

                    // For a List return type, unwraps the first type argument's raw class, so
                    // List<AreaHost> gives AreaHost; any other type is returned unchanged. A raw
                    // List without a type argument fails the ParameterizedType cast.
                    fun getEntityType(returnType: Type, entityType: Type): Type {
                        return if (entityType == MutableList::class.java) {  //若查询list
                            TypeUtils.getRawType(TypeUtils.getParameterUpperBound(0, returnType as ParameterizedType))
                        } else {
                            entityType
                        }
                    }

                    // Returns an adapter for AreaHost or List<AreaHost> (not observable) and for
                    // Observable of either (observable); every other return type gets null so
                    // another factory can handle it.
                    override fun get(
                        returnType: Type,
                        annotations: Array<Annotation>,
                        cloudConfig: CloudConfig
                    ): CallAdapter<*, *>? {
                        val rawType = TypeUtils.getRawType(returnType)
                        if (getEntityType(
                                returnType,
                                rawType
                            ) == AreaHost::class.java
                        ) { //Single
                            return DynamicAreaAdapterFactory<Any?, Any?>(
                                cloudConfig,
                                returnType,
                                rawType,
                                false
                            )
                        }
                        // Past the AreaHost case, only parameterized types can be Observable<...>.
                        if (returnType !is ParameterizedType) {
                            return null
                        }
                        val observableType = TypeUtils.getParameterUpperBound(0, returnType)
                        val innerRawType = TypeUtils.getRawType(observableType)
                        // Both the outer raw type and the unwrapped inner entity must match, so
                        // Observable<String> and Single-like wrappers are rejected.
                        if (rawType != Observable::class.java || getEntityType(
                                observableType,
                                innerRawType
                            ) != AreaHost::class.java
                        ) {
                            return null
                        }
                        return DynamicAreaAdapterFactory<Any?, Any?>(
                            cloudConfig,
                            returnType,
                            innerRawType,
                            true
                        )
                    }
                }
        }

        private val cloudConfig = cloudConfig
        private val logger = cloudConfig.getLogger()
        /**
         * Loose URL matcher: optional scheme, then a name with at least one dot, then an optional
         * path; used only to reject obviously malformed hosts.
         */
        private val hostPattern =
            Regex("((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&:/~\\+#]*[\\w\\-\\@?^=%&/~\\+#])?")
        private val hostPortPattern = Regex("[0-9a-zA-Z]([-.\\\\w]*[0-9a-zA-Z])*(:[0-9]+)?")

        private fun resolveAreaHost(
            configId: String,
            collectArea: String, areaHost: String?
        ): List<AreaHost>? {
            if (cloudConfig.isNetworkAvailable().not()) {
                logDynamicArea("②>> 降级拼接域名失败，无可用网络", configId)
                return listOf()
            }
            if (areaHost.isNullOrEmpty()
                || hostPattern.containsMatchIn(areaHost).not()
            ) {
                logDynamicArea("②>> 降级拼接域名失败，未知的域名: $areaHost", configId)
                return listOf()
            }
            // Takes the first host-and-port-like match, else the host part parsed by Uri; if
            // neither exists the result is null, which differs from the empty list returned for no
            // network or an unknown host.
            val portStr = hostPortPattern.find(areaHost)?.groupValues?.get(0)
                ?: Uri.parse(areaHost).host ?: return null

            // The first dot-separated label gets the area code as a suffix, e.g. "cfg.base:443"
            // with area "IN" gives prefix "cfg" and fallback "cfg-in.base:443".
            val prefix = portStr.split('.').first()
            val fallback =
                portStr.replace(prefix, "$prefix-${collectArea.lowercase()}")

            //解析拼接后的域名是否可用
            val byName: Array<InetAddress> = try {
                // This is a blocking DNS lookup of the host without its port. Any failure counts as
                // unresolvable, so the result is an empty list rather than an exception.
                InetAddress.getAllByName(fallback.substringBefore(':'))
            } catch (e: Exception) {
                arrayOf()
            }

            // A fallback is returned only if its name resolved; it keeps the original string with
            // the same prefix substitution, and level 2 ranks it below the level 1 given to
            // configured matches.
            return if (byName.isNotEmpty()) {
                logDynamicArea("②>> 使用域名降级策略, 尝试拼接域名: $fallback", configId)
                listOf(
                    AreaHost(
                        collectArea,
                        areaHost.replace(prefix, "$prefix-${collectArea.lowercase()}"),
                        collectArea,
                        2
                    )
                )

            } else {
                logDynamicArea(
                    "②>> 降级拼接域名失败，未知的域名: $fallback",
                    configId
                )
                listOf()
            }
        }

        private fun logDynamicArea(message: String, configId: String?) {
            logger.info("DynamicAreaHost[$configId]", message)
        }

        //根据国家码查询对应的域名
        override fun <ResultT, ReturnT> query(
            queryParams: QueryParams,
            list: List<ResultT>?
        ): ReturnT? {
            // The target's country code is used only when the request carries no "countryCode"
            // parameter; "config_code" serves only as the log tag.
            val target = queryParams.getTarget()
            val params = queryParams.getParams()
            val configId = (params["config_code"] ?: "").toString()
            val countryCode = params["countryCode"]?.toString()
            val hostServer = (params["areaHost"]?.toString())

            var resolved: List<ResultT>? = null
            val trace = target as? AreaHost
            val areaCode = trace?.getCountryCode() ?: ""
            val resolvedWithPort = trace?.getResolvedHost()

            // With no configured match, a fallback host is tried for the country code; the result
            // may be null, empty or a single entry.
            if (list.isNullOrEmpty()) { //未匹配到国家码
                logDynamicArea("①>> 未查询到匹配的国家码和对应域名", configId)
                resolved = resolveAreaHost(
                    configId,
                    countryCode ?: areaCode,
                    hostServer
                ) as List<ResultT>?
            } else {
                // Builds a new list in which each AreaHost gets level 1; one that has a domain but
                // no resolved host is replaced by the first fallback resolved with that domain, or
                // by null when none resolves. Other elements pass through unchanged.
                list.mapTo(ArrayList<Any?>(list.size)) {
                    if (it is AreaHost) {
                        it.setLevel(1) //配置优先级
                        if (it.getResolvedHost().isNullOrEmpty() && it.getDomain()
                                .isNotEmpty()
                        ) {
                            return@mapTo resolveAreaHost(
                                configId,
                                it.getDomain(),
                                hostServer
                            )?.firstOrNull()
                        }
                    }
                    return@mapTo it
                }.let { resolved = it as List<ResultT> }
                logDynamicArea("①>> 查询匹配的国家码和对应域名为： $list", configId)
            }
            // The superclass receives the possibly null or partly null list and produces the
            // caller's return value.
            return super.query(queryParams, resolved)
        }
    }

    /**
     * Status values set here: 1 cached, 10 version check, 20 new version, 40 loading, 101 or -8
     * after update, 200 failed. Each handler updates the trace before notifying listeners, so
     * listeners see the new state.
     */
    class ConfigStateManager(
        private val callback: ConfigDataSource,
        private val dirConfig: CacheDirConfig,
        private val logger: Logger
    ) : ConfigStateListener {

        /**
         * Ids announced through onConfigBuild; handlers read it to set each trace's preload flag.
         */
        private val preloadIds = mutableListOf<String>()
        private val configMap = ConcurrentHashMap<String, ConfigTrace>()
        private val listeners = CopyOnWriteArrayList<ConfigStateListener>()

        private fun logDebug(message: String) {
            logger.debug("ConfigState", message)
        }

        private fun logWarning(message: String) {
            logger.warn("ConfigState", message)
        }

        /**
         * Preload ids come first, then other tracked ids not in that list, e.g. preload [a, b] and
         * traces {b, c} give [a, b, c]; the order of the trailing ids follows map iteration.
         */
        fun getPendingConfigIds(): List<String> {
            val idsWithUpdate = preloadIds.let { preload ->
                configMap.keys.filterNot { preload.contains(it) }
            }
            return (preloadIds + idsWithUpdate).toList()
        }

        override fun onNetworkChanged(networkType: String) {
            // Iterates over a copy, so a listener added during dispatch is first called on the
            // next event.
            listeners.toList().forEach {
                it.onNetworkChanged(networkType)
            }
        }

        override fun onCacheConfigLoaded(configList: List<ConfigItem>) {
            logDebug("onConfig cached .. $configList")
            configList.forEach {
                // The version is stored in the cache directory config before the trace is created
                // or updated.
                dirConfig.updateVersion(it.getConfigId(), it.getVersion())
                if (configMap[it.getConfigId()] == null) {
                    // The fifth argument is false here, where onHardCodeLoaded passes true.
                    configMap[it.getConfigId()] = ConfigTrace(
                        dirConfig,
                        it.getConfigId(), it.getConfigType(), it.getVersion(),
                        false, preloadIds.contains(it.getConfigId())
                    )
                    logDebug("new Trace[${it.getConfigId()}] is create when onCacheConfigLoaded....")
                } else {
                    configMap[it.getConfigId()]!!.also { record ->
                        record.setConfigType(it.getConfigType())
                        record.setConfigVersion(it.getVersion())
                        record.setPreload(preloadIds.contains(it.getConfigId()))
                    }
                }
                // Every cached config gets a path resolved from id, version and type with an empty
                // last argument, and status 1.
                configMap[it.getConfigId()]?.also { record ->
                    record.setConfigPath(
                        dirConfig.resolvePath(
                            it.getConfigId(),
                            it.getVersion(), it.getConfigType(), ""
                        )
                    )
                    record.setStatus(1)
                }
            }
            listeners.toList().forEach {
                it.onCacheConfigLoaded(configList)
            }
        }

        override fun onConfigVersionChecking(configId: String) {
            if (configMap[configId] == null) {
                // An unknown id gets a placeholder trace with type 0 and version -1 until later
                // events fill them in.
                configMap[configId] =
                    ConfigTrace(dirConfig, configId, 0, -1, false, preloadIds.contains(configId))
                logDebug("new Trace[$configId] is create when onConfigVersionChecking....")
            }
            configMap[configId]?.setStatus(10)
            listeners.toList().forEach {
                it.onConfigVersionChecking(configId)
            }
        }

        /**
         * Unlike the handlers' check-then-set, putIfAbsent makes concurrent callers share one
         * trace: if another thread inserted first, its instance is returned and the new one
         * dropped.
         */
        fun trace(configId: String): ConfigTrace {
            var trace = configMap[configId]
            if (trace == null) {
                trace = ConfigTrace(dirConfig, configId)
                logDebug("new Trace[$configId] is created.")
                trace = configMap.putIfAbsent(configId, trace) ?: trace
            }
            return trace
        }

        override fun onConfigBuild(configIdList: List<String>) {
            logDebug("onConfigBuild and preload.. $configIdList")
            // Only ids not yet known are marked on their existing traces and appended; traces
            // created later read the flag from preloadIds.
            val extraIds = configIdList.filterNot { preloadIds.contains(it) }
            extraIds.forEach {
                configMap[it]?.setPreload(true)
            }
            preloadIds.addAll(extraIds)
            listeners.toList().forEach {
                it.onConfigBuild(configIdList)
            }
        }

        override fun onConfigLoadFailed(
            pid: Int,
            configId: String,
            error: Int,
            throwable: Throwable?
        ) {
            logWarning("onConfig loading failed.. [$configId, $pid] -> $error(message:${throwable})")
            configMap[configId]?.also {
                it.setErrorCode(error)
                it.setStatus(200)
            }
            listeners.toList().forEach {
                it.onConfigLoadFailed(pid, configId, error, throwable)
            }
            // The data source always gets a failure, synthesizing an IllegalStateException
            // carrying the error code when no throwable was given.
            callback.onFailure(throwable ?: IllegalStateException("download failed, current step is $error"))
        }

        override fun onConfigLoading(pid: Int, configId: String, progress: Int) {
            if (configMap[configId] == null) {
                configMap[configId] = ConfigTrace(dirConfig, configId)
                logDebug("new Trace[$configId] is create when onConfigLoading....")
            }
            configMap[configId]?.also {
                // Loading progress is stored in the error-code field of the trace.
                it.setErrorCode(progress)
                it.setStatus(40)
            }
            listeners.toList().forEach {
                it.onConfigLoading(pid, configId, progress)
            }
        }

        override fun addStateListener(stateListener: ConfigStateListener) {
            // Prevents the same listener from being notified twice per event.
            if (!listeners.contains(stateListener)) listeners.add(stateListener)
        }

        override fun onConfigNewVersion(configType: Int, configId: String, networkType: Int) {
            if (configMap[configId] == null) {
                configMap[configId] = ConfigTrace(dirConfig, configId)
                logDebug("new Trace[$configId] is create when onConfigNewVersion....")
            }
            configMap[configId]?.also {
                it.setConfigType(configType)
                it.setStatus(20)
            }
            listeners.toList().forEach {
                it.onConfigNewVersion(configType, configId, networkType)
            }
            // The data source is told after the listeners, with the same type and network values.
            callback.updateConfigState(configId, configType, networkType)
        }

        /**
         * Hard-coded configs are marked dirty but, unlike cached ones, get no status, path or
         * stored version change.
         */
        override fun onHardCodeLoaded(configList: List<ConfigItem>) {
            logDebug("on hardcoded Configs copied and preload.. $configList")
            configList.forEach {
                if (configMap[it.getConfigId()] == null) {
                    configMap[it.getConfigId()] = ConfigTrace(
                        dirConfig,
                        it.getConfigId(), it.getConfigType(), it.getVersion(),
                        true,
                        preloadIds.contains(it.getConfigId())
                    )
                    logDebug("new Trace[${it.getConfigId()}] is create when onHardCodeLoaded....")
                } else {
                    configMap[it.getConfigId()]!!.also { record ->
                        record.setConfigType(it.getConfigType())
                        record.setConfigVersion(it.getVersion())
                        record.setDirty(true)
                        record.setPreload(preloadIds.contains(it.getConfigId()))
                    }
                }
            }
            listeners.toList().forEach {
                it.onHardCodeLoaded(configList)
            }
        }

        override fun onConfigUpdated(pid: Int, configId: String, version: Int, newPath: String) {
            logDebug("onConfigUpdated .. [$configId, $pid, $version] -> $newPath")
            // An empty path leaves the stored version untouched, while the trace still records the
            // given version.
            if (newPath.isNotEmpty()) {
                dirConfig.updateVersion(configId, version)
            }
            if (configMap[configId] == null) {
                configMap[configId] = ConfigTrace(dirConfig, configId)
                logDebug("new Trace[$configId] is create when onConfigUpdated....")
            }
            configMap[configId]?.also {
                // The trace's config type is set from pid, and the loaded ConfigItem is also built
                // with pid as its second argument.
                it.setConfigType(pid)
                it.setConfigPath(newPath)
                it.setConfigVersion(version)
                // A positive version marks success, e.g. version 3 gives 101, while 0 or less
                // gives -8.
                it.setStatus(
                    if (version > 0) 101
                    else -8
                )
            }
            listeners.toList().forEach {
                it.onConfigUpdated(pid, configId, version, newPath)
            }
            callback.onLoaded(ConfigItem(configId, pid, version))
        }
    }

    companion object {
        private val keyBytes = byteArrayOf(111, 112, 112, 111)

        /**
         * Property names built from keyBytes decoded with the platform default charset, in the
         * forms "persist.sys.<k>.region" and "ro.<k>.regionmark".
         */
        val regionPropKey = "persist.sys.${String(keyBytes)}.region"
        val regionMarkKey = "ro.${String(keyBytes)}.regionmark"
    }
}
