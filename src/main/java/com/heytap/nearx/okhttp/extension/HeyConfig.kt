package com.heytap.nearx.okhttp.extension

import android.content.Context
import app.common.Components.ComponentLogger
import app.common.LogLevel
import app.common.Logger
import app.httpdns.allnet.AllnetDnsConfig
import app.httpdns2.DnsDatabase
import app.trace.AppTraceConfig
import com.heytap.nearx.http.detector.DetectListener
import com.heytap.nearx.okhttp.extension.api.IPv6Config
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import java.util.concurrent.ExecutorService

/** A client's library settings: what its HeyCenter registers and which modules run. */
class HeyConfig(
    @JvmField val context: Context?,
    @JvmField val logLevel: LogLevel = LogLevel.LEVEL_WARNING,
    @JvmField val logHook: Logger.LogHook? = null,
    @JvmField val heyTapId: String? = null,
    @JvmField val appId: String = "",
    @JvmField val statConfig: HttpStatConfig = HttpStatConfig(false, 0, null),
    @JvmField val threadPool: ExecutorService? = null,
    @JvmField val iPv6Config: IPv6Config = IPv6Config(),
    @JvmField val appTraceConfig: AppTraceConfig = AppTraceConfig(),
    @JvmField val cloudProductId: String = "",
    @JvmField val cloudRegion: String = "",
    @JvmField val channelId: String = "",
    @JvmField val builderNum: String = "",
    @JvmField val httpDnsConfig: DnsDatabase.HttpDnsConfig = DnsDatabase.HttpDnsConfig(),
    @JvmField val extDnsConf: AllnetDnsConfig = AllnetDnsConfig(false, "", "", "", null),
    @JvmField val apiEnv: DnsDatabase.ApiEnv = DnsDatabase.ApiEnv.RELEASE,
    @JvmField val enableQuic: Boolean = false,
    @JvmField val enableNetDetect: Boolean = false,
    @JvmField val enableCollector: Boolean = false,
    @JvmField val defUserAgent: String? = null,
    @JvmField val unexpectedCallback: ComponentLogger? = null,
    @JvmField val detectListener: DetectListener? = null
)
