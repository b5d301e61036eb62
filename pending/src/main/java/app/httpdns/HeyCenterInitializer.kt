package app.httpdns

import android.content.Context

import b.c.a.c

import com.heytap.nearx.okhttp.extension.HeyConfig
import com.heytap.nearx.okhttp3.OkHttpClient
import com.heytap.nearx.tap.ao
import com.heytap.nearx.tap.aw
import com.heytap.nearx.tap.dk
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

/**
 * Builds a HeyCenter from a HeyConfig and wires services, components and interceptors into the
 * given OkHttpClient builder.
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
        // A null config yields a null center; nothing is registered and the builder is left
        // untouched.
        return config?.run {
            // A config without a context is rejected before any service is registered.
            if (null == this.context) {
                throw IllegalArgumentException("ensure you have set correct application Context !!")
            }
            val logger = b.c.a.o(logLevel).apply {
                logHook?.let { d(it) }
            }
            HeyCenter(context, logger).apply {
                logger.g(LOG_TAG, "config is $config")
                HeyCenter.addService(c.n::class.java, ao())
                HeyCenter.addService(c.j::class.java, com.heytap.nearx.tap.k())
                HeyCenter.addService(c.e::class.java, b.c.a.f.a(this@run.context, logger))

                regComponent(
                    c.g::class.java, b.c.a.f.b(
                        this@run.context, logger,
                        b.c.a.j.d.c(heyTapId)
                    )
                )

                // An empty appId stays empty, otherwise it gets a leading underscore, e.g. "abc"
                // becomes "_abc", so it can be appended as a suffix.
                val appIdName = if (appId.isEmpty()) {
                    appId
                } else {
                    "_$appId"
                }

                val storageConfig = b.c.a.f.c(this@run.context, logger, appId)
                val sp = this@run.context.getSharedPreferences(
                    storageConfig.a(),
                    Context.MODE_PRIVATE
                )

                val listener = b.c.h.f.a(this@run.context, this.logger, storageConfig.g(), appIdName)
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
                val internetObservable = b.c.i.a.a()
                if (iPv6Config.useIpv6Switcher) {
                    internetObservable.a(this)
                }

                // The tracker stays null when tracing is off and is passed as null to the DNS
                // component below.
                val tracker = if (appTraceConfig.c()) {
                    val host = com.heytap.nearx.tap.a.a(cloudProductId, logger)
                    b.c.g.b(host).apply {
                        // Any trace interceptor already on the builder is removed first, so
                        // calling this twice on one builder still leaves a single trace
                        // interceptor.
                        builder.interceptors().removeAll { it is com.heytap.nearx.okhttp.trace.a }
                        builder.addInterceptor(com.heytap.nearx.okhttp.trace.a(logger, this))
                    }
                } else {
                    null
                }
                // if config useHttpDns then addHeyDns
                // if config extConf2c then addHeyDns force
                if (httpDnsConfig.g() || extDnsConf.a()) {
                    // run the setThread Pool
                    b.c.h.e(
                        this,
                        b.c.h.f.q(apiEnv, httpDnsConfig.d()),
                        httpDnsConfig,
                        extDnsConf,
                        listener,
                        sp, tracker, executor
                    ).let {
                        executor.execute(HttpDnsInitTask(it))
                        regComponent(c.c::class.java, it)
                    }
                }

                // register quic
                if (enableQuic) {
                    // A failure to create the quic component is logged and swallowed so the rest
                    // of the setup still completes.
                    try {
                        regComponent(dk::class.java, dk())
                    } catch (t: Throwable) {
                        logger.m(
                            LOG_TAG,
                            b.c.a.j.d.c(t.message)
                        )
                    }
                }
                // build the cloud config client off the calling thread
                executor.execute {
                    // Runs asynchronously, so the cloud header handlers may be attached after
                    // createHeyCenter has returned.
                    buildCloudClient(this, this@run)
                }

                // register user user-agent
                val ua = if (defUserAgent.isNullOrEmpty()) {
                    // A null or empty configured user agent falls back to aw.a().
                    aw.a()
                } else {
                    defUserAgent
                }
                c.p.b(this, ua)
                // unExpectException callback
                unexpectedCallback?.let {
                    c.m.a(this, it)
                }
            }
        }
    }

    /**
     * builds the cloud config client when a cloud product id is set
     * and hooks its header handlers into the center
     */
    private fun buildCloudClient(center: HeyCenter, config: HeyConfig): b.c.j.c.e? {

        val ipConfig = config.iPv6Config
        val appTrace = config.appTraceConfig
        val cloudConfig = config.statConfig
        val env = config.apiEnv
        val productId = config.cloudProductId
        val region = config.cloudRegion
        val logLevel = config.logLevel
        val channel = config.channelId
        val pluginName = config.builderNum
        val context = center.context
        val client = if (productId.isBlank()) {
            null
        } else {
            val builder = generateBulder(
                productId, region, env
                , channel, pluginName, logLevel, center, cloudConfig
            )
            // Only one branch runs; the retry module class is registered in every branch, and the
            // ipswitcher and trace module classes are added when their configs enable them.
            when {
                (ipConfig.useIpv6Switcher && appTrace.c()) -> {
                    builder.d(
                        IpSwitcherTraceModuleProvider(ipConfig, appTrace),
                        com.heytap.ipswitcher.config.c::class.java,
                        com.heytap.nearx.okhttp.trace.b::class.java,
                        com.heytap.retry.c::class.java
                    )
                }
                ipConfig.useIpv6Switcher -> {
                    builder.d(
                        IpSwitcherModuleProvider(ipConfig),
                        com.heytap.ipswitcher.config.c::class.java,
                        com.heytap.retry.c::class.java
                    )
                }
                appTrace.c() -> {
                    builder.d(TraceModuleProvider(appTrace),
                        com.heytap.nearx.okhttp.trace.b::class.java,
                        com.heytap.retry.c::class.java)
                }
                else -> {
                    builder.d(RetryModuleProvider(),
                        com.heytap.retry.c::class.java)
                }
            }
            builder.k(context)
        }
        if (null != client) {
            center.addResponseHeaderInterceptors(CloudResponseHeaderInterceptor(client, center, productId))
            center.addRequestHeaderHandle(CloudRequestHeaderHandler(client))
        }
        return client
    }

    /**
     * Creates the cloud config builder; the environment decides between the TEST and RELEASE area.
     */
    private fun generateBulder(
        productId: String,
        region: String,
        env: b.c.h.f.l,
        channelId: String,
        pluginName: String,
        logLevel: b.c.a.n,
        center: HeyCenter,
        cloudConfig: HttpStatConfig
    ): b.c.j.c.e.a {
        // Relies on the c.j service registered in createHeyCenter; the cast fails if it has not
        // been added.
        val envInfo =
            HeyCenter.getService(c.j::class.java) as c.j
        val requestAdapter = CloudRequestAdapter(envInfo)
        return b.c.j.c.e.a().apply {
            i(productId)
            c(b.c.j.c.g())
            h(
                if (b.c.h.f.m.a(env)) {
                    b.c.j.c.i.TEST
                } else {
                    b.c.j.c.i.RELEASE
                }
            )
            a(logLevel)
            g(b.c.j.c.e.f(channelId, pluginName, region))
            // Statistics reporting uses the sample ratio from the stat config.
            f(CloudStatisticsHandler(cloudConfig), cloudConfig.sampleRatio)
            e(CloudEventHandler(center))
            b(requestAdapter)
        }
    }

}
