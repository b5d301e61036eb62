package app.httpdns.allnet;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.common.LogLevel;
import app.net.common.Logger;
import app.net.common.config.ConfigStore;
import app.net.common.util.IpUtils;
import app.net.common.util.NetUtil;
import app.httpdns2.HostState;
import app.net.httpdns.HttpDnsDao;
import app.net.httpdns.HttpDnsDao.ApiEnv;
import app.net.httpdns.HttpDnsDao.DeviceResource;
import app.net.httpdns.HttpDnsDao.HttpDnsRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import kotlin.e;
import kotlin.g;
import kotlin.jvm.d.k;
import kotlin.jvm.d.q;
import kotlin.jvm.d.t;
import kotlin.z.f;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide entry point for the allnet lookup path; the Companion creates a single shared
 * instance and routes lookups and result reports through it.
 */
public final class AllnetHttpDnsLogic {
    private static ExtDnsCallback extDnsCallback = null;
    private static AllnetHttpDnsLogic instance = null;
    private static boolean globalEnabled = true;
    @NotNull
    private final AllnetDnsConfig allnetDnsConfig;
    private final e appContextLazy;

    /**
     * Property descriptors matching the three lazy fields, indexed 0 context, 1 logger, 2
     * executor; the getters below read by these indices.
     */
    static final f[] $$delegatedProperties;

    static {
        f[] properties = new f[3];
        q appContextProperty = new q(t.a(AllnetHttpDnsLogic.class), "mAppContext", "getMAppContext()Landroid/content/Context;");
        t.d(appContextProperty);
        properties[0] = appContextProperty;
        q loggerProperty = new q(t.a(AllnetHttpDnsLogic.class), "logger", "getLogger()Lcom/heytap/common/Logger;");
        t.d(loggerProperty);
        properties[1] = loggerProperty;
        q threadExecutorProperty = new q(t.a(AllnetHttpDnsLogic.class), "threadExecutor", "getThreadExecutor()Ljava/util/concurrent/ExecutorService;");
        t.d(threadExecutorProperty);
        properties[2] = threadExecutorProperty;
        $$delegatedProperties = properties;
    }

    private final boolean enabled;
    @NotNull
    private final DeviceResource deviceResource;
    @NotNull
    private final HttpDnsRequest envVariant;
    public static final Companion Companion = new Companion();
    private static String tag = "AllnetHttpDnsLogic";
    private final e loggerLazy;
    private final e threadExecutorLazy;
    private final ConcurrentHashMap<String, AllnetDnsSub> subCaches;
    @NotNull
    private final HttpDnsDao httpDnsDao;

    /**
     * Returns 1 only when both this instance's environment flag and the static globalEnabled
     * switch are on, otherwise 0.
     */
    private int computeStatus() {
        if (!this.enabled) {
            return 0;
        }
        return globalEnabled ? 1 : 0;
    }

    // Lazily resolved from the device resource.
    private Context getAppContext() {
        e lazy = this.appContextLazy;
        f fVar = $$delegatedProperties[0];
        return (Context) lazy.getValue();
    }

    private Logger getLogger() {
        e lazy = this.loggerLazy;
        f fVar = $$delegatedProperties[1];
        return (Logger) lazy.getValue();
    }

    private ExecutorService getThreadExecutor() {
        e lazy = this.threadExecutorLazy;
        f fVar = $$delegatedProperties[2];
        return (ExecutorService) lazy.getValue();
    }

    public AllnetHttpDnsLogic(@NotNull HttpDnsRequest envVariant, @NotNull HttpDnsDao httpDnsDao, @NotNull DeviceResource deviceResource, @NotNull AllnetDnsConfig allnetDnsConfig) {
        k.c(envVariant, "envVariant");
        k.c(httpDnsDao, "httpDnsDao");
        k.c(deviceResource, "deviceResource");
        k.c(allnetDnsConfig, "allnetDnsConfig");
        this.envVariant = envVariant;
        this.httpDnsDao = httpDnsDao;
        this.deviceResource = deviceResource;
        this.allnetDnsConfig = allnetDnsConfig;
        // The three lazies defer reading the device resource until first use, so construction
        // itself touches only the logger (through the init log below).
        this.appContextLazy = g.b(new kotlin.jvm.c.a<Context>() {
            @Override
            public final Context invoke() {
                return getDeviceResource().getContext().getApplicationContext();
            }
        });
        this.loggerLazy = g.b(new kotlin.jvm.c.a<Logger>() {
            @Override
            @NotNull
            public final Logger invoke() {
                return getDeviceResource().getLogger();
            }
        });
        this.threadExecutorLazy = g.b(new kotlin.jvm.c.a<ExecutorService>() {
            @Override
            @NotNull
            public final ExecutorService invoke() {
                return getDeviceResource().getExecutor();
            }
        });
        this.subCaches = new ConcurrentHashMap<>();
        // Both credentials must be non-empty; an empty value throws before the instance is
        // published.
        if (this.allnetDnsConfig.getAppId().length() == 0) {
            throw new IllegalArgumentException("appId cannot be null");
        }
        if (this.allnetDnsConfig.getAppSecret().length() == 0) {
            throw new IllegalArgumentException("appSecret cannot be null");
        }
        Logger.logInfo(getLogger(), tag, "init. appId:" + this.allnetDnsConfig.getAppId() + ", appSecret:***", null, null, 12, null);
        this.enabled = envVariant.isEnabled();
    }

    // Hook run once before the shared instance is created; it does nothing.
    public static final void onInit(String region) {
    }

    /**
     * Drops reports when disabled or when the url is empty, so callbacks never see an empty url.
     */
    private final void notifyResult(ExtDnsCallback cb, String url, String ip, HostState result) {
        if (!this.enabled) {
            return;
        }
        if (url.length() == 0) {
            return;
        }
        postCallback(cb, url, ip, result);
    }

    /**
     * One sub-state per host is cached only while it reports being in use; after each lookup an
     * idle sub is released and removed, so the next call for that host builds a fresh one.
     */
    private final List<IpInfo> lookupWithSubCache(String host, String url, boolean allnetComponentsSorted) {
        if (!globalEnabled) {
            return null;
        }
        AllnetDnsSub subState;
        // containsKey then get is two separate map reads; the null check throws if the entry
        // disappeared in between.
        if (this.subCaches.containsKey(host)) {
            subState = this.subCaches.get(host);
            if (subState == null) {
                k.f();
                throw null;
            }
            Logger.logInfo(getLogger(), tag, "get exist sub(" + host + ')', null, null, 12, null);
        } else {
            subState = new AllnetDnsSub(host, this.envVariant, this.deviceResource, this.httpDnsDao);
            this.subCaches.put(host, subState);
            Logger.logInfo(getLogger(), tag, "create sub(" + host + ')', null, null, 12, null);
        }
        // Credentials are passed on every lookup rather than stored in the sub-state.
        List<IpInfo> lookup = subState.lookup(url, allnetComponentsSorted, this.allnetDnsConfig.getAppId(), this.allnetDnsConfig.getAppSecret());
        if (!subState.isInUse()) {
            subState.release();
            this.subCaches.remove(host);
            Logger.logInfo(getLogger(), tag, "sub (" + host + ") cache release", null, null, 12, null);
        } else {
            Logger.logInfo(getLogger(), tag, "sub(" + host + ") still in the cache", null, null, 12, null);
        }
        return lookup;
    }

    /**
     * Runs on the device executor, so callbacks never execute on the caller's thread; the per-call
     * callback fires first, then the static one, each only if set.
     */
    private final void postCallback(final ExtDnsCallback callback, final String url, final String ip, final HostState hostState) {
        getThreadExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                ExtDnsCallback extDnsCallback2 = callback;
                if (extDnsCallback2 != null) {
                    extDnsCallback2.onDnsResult(getAppContext(), url, ip, hostState.getPending(), hostState.getReady(), NetUtil.orEmpty(hostState.getClientIp()));
                }
                ExtDnsCallback extDnsCallback3 = AllnetHttpDnsLogic.extDnsCallback;
                if (extDnsCallback3 != null) {
                    extDnsCallback3.onDnsResult(getAppContext(), url, ip, hostState.getPending(), hostState.getReady(), NetUtil.orEmpty(hostState.getClientIp()));
                }
            }
        });
    }

    @NotNull
    public final DeviceResource getDeviceResource() {
        return this.deviceResource;
    }

    /**
     * Attaches a resolved address without a DNS query for IPv4 literals; strings that are neither
     * IPv4 nor IPv6 are left untouched, and a conversion failure is only logged.
     */
    private final void fillInetAddress(@NotNull IpInfo info) {
        CopyOnWriteArrayList copyOnWriteArrayList;
        try {
            if (IpUtils.isIpv4(info.getIp())) {
                InetAddress inetAddress = InetAddress.getByAddress(info.getHost(), IpUtils.ipv4ToBytes(info.getIp()));
                info.setInetAddress(inetAddress);
                // The address list holds exactly the one address just built.
                copyOnWriteArrayList = new CopyOnWriteArrayList(kotlin.v.j.b(inetAddress));
            } else if (IpUtils.isIpv6(info.getIp())) {
                InetAddress inetAddress2 = InetAddress.getByName(info.getIp());
                info.setInetAddress(inetAddress2);
                copyOnWriteArrayList = new CopyOnWriteArrayList(kotlin.v.j.b(inetAddress2));
            } else {
                return;
            }
            info.setInetAddressList(copyOnWriteArrayList);
        } catch (UnknownHostException ex) {
            Logger.logWarn(getLogger(), tag, "create inetAddress fail " + info.getIp(), null, null, 12, null);
        }
    }

    /**
     * Returns null, not an empty list, when disabled, when the host is empty, when the global
     * switch is off, or when the host is already an IP literal.
     */
    private final List<IpInfo> resolveIps(String host, String url, boolean enabledStrategy) {
        if (!this.enabled) {
            return null;
        }
        if ((host.length() == 0) == true) {
            Logger.logDebug(getLogger(), tag, "ignore empty host. url:" + url, null, null, 12, null);
            return null;
        } else if (!globalEnabled) {
            Logger.logInfo(getLogger(), tag, "allnet global disabled. ignore host:" + host, null, null, 12, null);
            return null;
        } else if (IpUtils.isIp(host)) {
            Logger.logDebug(getLogger(), tag, "ignore ip. host(" + host + ')', null, null, 12, null);
            return null;
        } else {
            List<IpInfo> lookupWithSubCache = lookupWithSubCache(host, url, enabledStrategy);
            if (lookupWithSubCache != null) {
                for (IpInfo ipInfo : lookupWithSubCache) {
                    fillInetAddress(ipInfo);
                }
                // Logs only when at least one address came back.
                if (NetUtil.orZero(Integer.valueOf(lookupWithSubCache.size())) > 0) {
                    Logger.logVerbose(getLogger(), tag, "lookup ext dns " + lookupWithSubCache, null, null, 12, null);
                }
            }
            return lookupWithSubCache;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final AllnetHttpDnsLogic init(@Nullable Context context, @NotNull String region, @NotNull String appId, @NotNull String appSecret, @NotNull ExecutorService executor) {
            LogLevel level;
            k.c(region, "region");
            k.c(appId, "appId");
            k.c(appSecret, "appSecret");
            k.c(executor, "executor");
            if (context != null) {
                if (AllnetHttpDnsLogic.instance == null) {
                    synchronized (AllnetHttpDnsLogic.class) {
                        if (AllnetHttpDnsLogic.instance == null) {
                            AllnetHttpDnsLogic.onInit(region);
                            // The region is sent upper-cased in the request, while the config
                            // keeps the original spelling.
                            String regionUpper = region.toUpperCase();
                            k.b(regionUpper, "(this as java.lang.String).toUpperCase()");
                            HttpDnsRequest httpDnsRequest = new HttpDnsRequest(ApiEnv.RELEASE, regionUpper);

                            // The appId "test" switches logging to verbose; any other id logs
                            // warnings and above.
                            if (k.a(appId, "test")) {
                                level = LogLevel.LEVEL_VERBOSE;
                            } else {
                                level = LogLevel.LEVEL_WARNING;
                            }
                            Logger okLogger = new Logger(level, null, 2, null);

                            HttpDnsDao httpDnsDao = HttpDnsDao.Companion.createDefault(HttpDnsDao.Companion, context, null, null, null, 14, null);
                            ConfigStore configStore = new ConfigStore(context, okLogger, null, 4, null);
                            SharedPreferences spconfig = context.getSharedPreferences("allnetHttpDnsInstance", 0);
                            k.b(spconfig, "spconfig");
                            DeviceResource deviceResource = new DeviceResource(context, okLogger, spconfig, configStore, executor);
                            // Mask 16 only defaults the callback to null, so appId and appSecret
                            // are still checked by the constructor and can throw here.
                            AllnetDnsConfig allnetDnsConfig = new AllnetDnsConfig(true, region, appId, appSecret, null, 16, null);
                            AllnetHttpDnsLogic created = new AllnetHttpDnsLogic(httpDnsRequest, httpDnsDao, deviceResource, allnetDnsConfig);
                            AllnetHttpDnsLogic.instance = created;
                        }
                    }
                }
                return AllnetHttpDnsLogic.instance;
            } else {
                return null;
            }
        }

        @Nullable
        public final List<IpInfo> lookup(@NotNull String host, @NotNull String url, boolean enabledStrategy) {
            k.c(host, "host");
            k.c(url, "url");
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            if (instanceVal != null) {
                return instanceVal.resolveIps(host, url, enabledStrategy);
            }
            return null;
        }

        public final void reportResult(@Nullable ExtDnsCallback extDnsCallback, @NotNull String url, @NotNull String ip, @NotNull HostState result) {
            k.c(url, "url");
            k.c(ip, "ip");
            k.c(result, "result");
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            if (instanceVal != null) {
                instanceVal.notifyResult(extDnsCallback, url, ip, result);
            }
        }

        public final int getStatus() {
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            // Reports 0 when no instance exists yet.
            return NetUtil.orZero(instanceVal != null ? Integer.valueOf(instanceVal.computeStatus()) : null);
        }
    }
}
