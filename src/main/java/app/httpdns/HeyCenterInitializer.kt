/*
 * Builds and configures a networking center for an HTTP client from a client config, then
 * optionally attaches a cloud-config client to it. createHeyCenter checks the context and creates
 * a logger. It registers the base services and a config-store component, then adds optional parts
 * as the config flags allow: statistics, the IPv6 switcher, trace interception, the DNS controller
 * and QUIC. Background work runs on one executor, either the configured pool or the shared IO
 * pool. ConfigInitTask runs on that executor with the same config, center and updater.
 * buildCloudClient and generateBuilder need the RequestDispatcher service that createHeyCenter
 * registers, so the center must be created first.
 */
package app.httpdns

import android.content.Context

import app.cloudconfig.adapter.ClientListener
import app.cloudconfig.adapter.CloudConfig
import app.cloudconfig.adapter.Env
import app.cloudconfig.adapter.Params
import app.common.Components.*
import app.common.DefaultAppService
import app.common.LogLevel
import app.common.Logger
import app.dns.IpConfigUpdater
import app.env.AppEnvironment
import app.httpdns2.DnsController
import app.httpdns2.DnsDatabase
import app.net.common.config.ConfigStore
import app.net.util.NetUtil
import app.process.ProcessPrefs
import com.heytap.ipswitcher.config.IpConfigService
import com.heytap.nearx.okhttp.trace.AppTraceInterceptor
import com.heytap.nearx.okhttp.trace.TraceConfigService
import com.heytap.nearx.quic.QuicTransport
import com.heytap.retry.RetryConfigService

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.GslbHeader
import com.heytap.nearx.tap.HttpRequestDispatcher
import com.heytap.nearx.tap.TraceSettingCache
import com.heytap.nearx.tap.UrlParser
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * Holds no state of its own; services go through the static HeyCenter.addService calls, and
 * components are registered on the center instance being built.
 */
internal object HeyCenterInitializer {

    private const val LOG_TAG = "HeyTap init"

    /**
     * create the heyTap sdk instance
     * 1、create the HeyCenter instance
     * 2、register the base services and components
     * 3、if config true ,then add the HttpStatHelper Component
     * 4、if config true ,then add the trace interceptor
     * 5、if config true ,then add the HeyDns Component
     *      and the heyDns worker init will run on the executor
     * 6、if config true ,then add the quic Component
     */
    fun createHeyCenter(builder: OkHttpClient.Builder, config: HeyConfig?): HeyCenter? {
        // A null config returns null with no side effects; run makes the config the receiver, so
        // bare names such as logLevel, appId and threadPool read config fields.
        return config?.run {
            // A missing context fails before any service or component is registered.
            if (null == this.context) {
                throw IllegalArgumentException("ensure you have set correct application Context !!")
            }
            // The log hook is installed only when the config supplies one.
            val logger = Logger(logLevel).apply {
                logHook?.let { setLogHook(it) }
            }
            HeyCenter(context, logger).apply {
                logger.info(LOG_TAG, "config is $config")
                // These services are registered before any component; generateBuilder later casts
                // the RequestDispatcher lookup and depends on this registration.
                HeyCenter.addService(IUrlParse::class.java, UrlParser())
                HeyCenter.addService(RequestDispatcher::class.java, HttpRequestDispatcher())
                HeyCenter.addService(AppService::class.java, DefaultAppService(this@run.context, logger))

                // heyTapId may be null, and stringOrEmpty turns it into a non-null string for the
                // store.
                regComponent(
                    FailureReportSwitch::class.java, ConfigStore(
                        this@run.context, logger,
                        NetUtil.stringOrEmpty(heyTapId)
                    )
                )

                // The underscore is added only for a non-empty id: appId "abc" gives "_abc", and
                // an empty appId stays empty, so the database name gets no stray separator.
                val appIdName = if (appId.isEmpty()) {
                    appId
                } else {
                    "_$appId"
                }

                // The storage config provides both the preference file name and the process
                // suffix, and the same preferences object is shared by the stats helper and the
                // DNS controller.
                val storageConfig = ProcessPrefs(this@run.context, logger, appId)
                val sp = this@run.context.getSharedPreferences(
                    storageConfig.prefName,
                    Context.MODE_PRIVATE
                )

                // The database is created even when neither DNS flag is enabled; it is only passed
                // on when the DNS controller is built.
                val dnsDatabase = DnsDatabase.createDefault(this@run.context, this.logger, storageConfig.processSuffix, appIdName)
                if (statConfig.enable) {
                    regComponent(
                        HttpStatHelper::class.java, HttpStatHelper(
                            this, statConfig, sp
                        )
                    )
                }
                // fall back to the shared IO pool when no thread pool is configured
                val executor = threadPool ?: HeyCenter.getIOExcPool()

                // register Internet changing
                val ipConfigUpdater = IpConfigUpdater()
                // The updater is attached only when the switcher is on, but it is passed to
                // ConfigInitTask in every case.
                if (iPv6Config.useIpv6Switcher) {
                    ipConfigUpdater.attach(this)
                }

                // tracker is an AppEnvironment backed by the product's trace cache when tracing is
                // enabled, and null otherwise; it goes to the DNS controller either way.
                val tracker = if (appTraceConfig.isEnabled) {
                    val traceStore = TraceSettingCache.getOrCreate(cloudProductId, logger)
                    AppEnvironment(traceStore).apply {
                        // Existing trace interceptors are removed first, so a builder reused
                        // across calls ends up with exactly one.
                        builder.interceptors().removeAll { it is AppTraceInterceptor }
                        builder.addInterceptor(AppTraceInterceptor(logger, this))
                    }
                } else {
                    null
                }
                // if config useHttpDns then addHeyDns
                // if extDnsConf.enabled, add HeyDns anyway
                if (httpDnsConfig.enableHttpDns || extDnsConf.enabled) {
                    // run the setThread Pool
                    DnsController(
                        this,
                        DnsDatabase.HttpDnsRequest(apiEnv, httpDnsConfig.country),
                        httpDnsConfig,
                        extDnsConf,
                        dnsDatabase,
                        sp, tracker, executor
                    ).let {
                        // The controller's ReleaseTask runs on the executor, and registration does
                        // not wait for it, so the component can be looked up before that task
                        // finishes.
                        executor.execute(ReleaseTask(it))
                        // The controller is registered as DnsReporter, which RetryStub queries for
                        // retry counts and host eviction.
                        regComponent(DnsReporter::class.java, it)
                    }
                }

                // register quic
                if (enableQuic) {
                    // Any Throwable from constructing or registering the transport is logged as a
                    // warning, and QUIC is simply left unregistered.
                    try {
                        regComponent(QuicTransport::class.java, QuicTransport())
                    } catch (t: Throwable) {
                        logger.warn(
                            LOG_TAG,
                            NetUtil.stringOrEmpty(t.message)
                        )
                    }
                }
                // build the cloud config client off the calling thread
                executor.execute {
                    // The config client setup runs on the executor and receives the same config,
                    // center, updater and logger.
                    ConfigInitTask(this@run, this, ipConfigUpdater, logger).run()
                }

                // register user user-agent
                val ua = if (defUserAgent.isNullOrEmpty()) {
                    // A null or empty configured user agent falls back to the system agent or the stack version.
                    System.getProperty("http.agent") ?: "okhttp/" + GslbHeader.value()
                } else {
                    defUserAgent
                }
                // The chosen agent is stored on the center.
                userAgent = ua
                // unExpectException callback
                unexpectedCallback?.let {
                    // The unexpected-exception callback is registered as the ComponentLogger
                    // component only when it is non-null.
                    regComponent(ComponentLogger::class.java, it)
                }
            }
        }
    }

    /**
     * builds the cloud config client when a cloud product id is set
     * and hooks its header handlers into the center
     */
    fun buildCloudClient(center: HeyCenter, config: HeyConfig): CloudConfig? {

        val ipConfig = config.iPv6Config
        val appTrace = config.appTraceConfig
        val statConfig = config.statConfig
        val env = config.apiEnv
        val productId = config.cloudProductId
        val region = config.cloudRegion
        val logLevel = config.logLevel
        val channel = config.channelId
        val buildNo = config.builderNum
        val context = center.context
        // A blank product id, empty or whitespace-only, produces no client and no header handlers,
        // and the method returns null.
        val client = if (productId.isBlank()) {
            null
        } else {
            val builder = generateBuilder(
                productId, region, env
                , channel, buildNo, logLevel, center, statConfig
            )
            // The service set follows the two flags: both on gives IP, trace and retry services;
            // only one flag gives that service plus retry; neither gives retry alone.
            // RetryConfigService is included in every branch.
            when {
                (ipConfig.useIpv6Switcher && appTrace.isEnabled) -> {
                    builder.setServices(
                        IpServiceUrlResolver(ipConfig, appTrace),
                        IpConfigService::class.java,
                        TraceConfigService::class.java,
                        RetryConfigService::class.java
                    )
                }
                ipConfig.useIpv6Switcher -> {
                    builder.setServices(
                        Ipv6ServiceUrlResolver(ipConfig),
                        IpConfigService::class.java,
                        RetryConfigService::class.java
                    )
                }
                appTrace.isEnabled -> {
                    builder.setServices(TraceServiceUrlResolver(appTrace),
                        TraceConfigService::class.java,
                        RetryConfigService::class.java)
                }
                else -> {
                    builder.setServices(DefaultServiceUrlResolver(),
                        RetryConfigService::class.java)
                }
            }
            // The builder is built with the center's context, not the config's context.
            builder.build(context)
        }
        // The version handlers are added only when a client exists, so with a blank product id the
        // center's header handling stays unchanged.
        if (null != client) {
            center.addResponseHeaderInterceptors(ConfVersionResponseHandler(client, center, productId))
            center.addRequestHeaderHandle(ConfVersionRequestProvider(client))
        }
        return client
    }

    private fun generateBuilder(
        productId: String,
        region: String,
        env: DnsDatabase.ApiEnv,
        channelId: String,
        buildNo: String,
        logLevel: LogLevel,
        center: HeyCenter,
        statConfig: HttpStatConfig
    ): CloudConfig.Builder {
        // Relies on the RequestDispatcher service registered in createHeyCenter; the cast fails if it has not
        // been added.
        val dispatcher =
            HeyCenter.getService(RequestDispatcher::class.java) as RequestDispatcher
        // The adapter lets the cloud config client send its requests through the center's
        // dispatcher.
        val requestAdapter = RequestExecutorAdapter(dispatcher)
        return CloudConfig.Builder().apply {
            setProductId(productId)
            setAreaHost(ClientListener())
            // Only ApiEnv.TEST maps to Env.TEST; every other ApiEnv value maps to RELEASE.
            setEnv(
                if (env == DnsDatabase.ApiEnv.TEST) {
                    Env.TEST
                } else {
                    Env.RELEASE
                }
            )
            setLogLevel(logLevel)
            setParams(Params(channelId, buildNo, region))
            // Statistics events are sampled at the ratio from the same stat config that enables
            // HttpStatHelper.
            setStatisticHandler(StatisticsEventRecorder(statConfig), statConfig.sampleRatio)
            // Cloud config exceptions are routed to a logger that wraps the center.
            setExceptionHandler(ComponentErrorLogger(center))
            setHttpClient(requestAdapter)
        }
    }

}
