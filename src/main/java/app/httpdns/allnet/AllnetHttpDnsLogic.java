/*
 * Resolves host names for outgoing requests through a per-host resolver and reports lookup
 * outcomes to callbacks. init builds one shared instance from a context, region and credentials,
 * and lookup, reportResult and getStatus return null, nothing or 0 until that has happened. A
 * lookup passes through resolveIps, which filters out empty hosts, IP literals and disabled
 * states, then lookupWithSubCache, which creates or reuses a resolver per host. Each result then
 * gets InetAddress objects attached. Reports are posted to the I/O executor and go to both the
 * per-call callback and a static global one.
 */
package app.httpdns.allnet;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.LogLevel;
import app.common.Logger;
import app.net.common.config.ConfigStore;
import app.net.util.IpUtils;
import app.net.util.NetUtil;
import app.httpdns2.HostState;
import app.httpdns2.DnsDatabase;
import app.httpdns2.DnsDatabase.ApiEnv;
import app.httpdns2.DnsDatabase.DeviceResource;
import app.httpdns2.DnsDatabase.HttpDnsRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide entry point for the allnet lookup path; the static methods create a single shared
 * instance and routes lookups and result reports through it.
 */
public final class AllnetHttpDnsLogic {
    /**
     * Process-wide callback that postCallback notifies on every report in addition to the per-call
     * one; null means only the per-call callback runs.
     */
    private static ExtDnsCallback extDnsCallback = null;
    /**
     * Shared instance, set once inside init; every static entry point reads it and does nothing
     * while it is null.
     */
    private static AllnetHttpDnsLogic instance = null;
    /**
     * Process-wide switch checked by computeStatus, resolveIps and lookupWithSubCache; while
     * false, every lookup returns null.
     */
    private static boolean globalEnabled = true;
    @NotNull
    private final AllnetDnsConfig allnetDnsConfig;
    private final Lazy appContextLazy;

    /**
     * Reflection references for the three lazily built properties, in order: app context, logger,
     * executor.
     */
    static final KProperty[] $$delegatedProperties;

    static {
        KProperty[] properties = new KProperty[3];
        PropertyReference1Impl appContextProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AllnetHttpDnsLogic.class), "mAppContext", "getMAppContext()Landroid/content/Context;");
        Reflection.property1(appContextProperty);
        properties[0] = appContextProperty;
        PropertyReference1Impl loggerProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AllnetHttpDnsLogic.class), "logger", "getLogger()Lcom/heytap/common/Logger;");
        Reflection.property1(loggerProperty);
        properties[1] = loggerProperty;
        PropertyReference1Impl threadExecutorProperty = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AllnetHttpDnsLogic.class), "threadExecutor", "getThreadExecutor()Ljava/util/concurrent/ExecutorService;");
        Reflection.property1(threadExecutorProperty);
        properties[2] = threadExecutorProperty;
        $$delegatedProperties = properties;
    }

    /**
     * Copied from the request's flag at construction; false makes lookups return null and reports
     * do nothing.
     */
    private final boolean enabled;
    @NotNull
    private final DeviceResource deviceResource;
    @NotNull
    private final HttpDnsRequest envVariant;
    private static String tag = "AllnetHttpDnsLogic";
    private final Lazy loggerLazy;
    private final Lazy threadExecutorLazy;
    /**
     * Per-host resolvers keyed by host name, kept only while a resolver reports itself busy.
     */
    private final ConcurrentHashMap<String, AllnetDnsResolver> subCaches;
    @NotNull
    private final DnsDatabase httpDnsDao;

    /**
     * Returns 1 only when this instance and the global switch are both enabled; for example
     * enabled=true with globalEnabled=false gives 0.
     */
    private int computeStatus() {
        if (!this.enabled) {
            return 0;
        }
        return globalEnabled ? 1 : 0;
    }

    // Lazily resolved from the device resource.
    private Context getAppContext() {
        Lazy lazy = this.appContextLazy;
        return (Context) lazy.getValue();
    }

    private Logger getLogger() {
        Lazy lazy = this.loggerLazy;
        return (Logger) lazy.getValue();
    }

    private ExecutorService getThreadExecutor() {
        Lazy lazy = this.threadExecutorLazy;
        return (ExecutorService) lazy.getValue();
    }

    public AllnetHttpDnsLogic(@NotNull HttpDnsRequest envVariant, @NotNull DnsDatabase httpDnsDao, @NotNull DeviceResource deviceResource, @NotNull AllnetDnsConfig allnetDnsConfig) {
        Intrinsics.checkParameterIsNotNull(envVariant, "envVariant");
        Intrinsics.checkParameterIsNotNull(httpDnsDao, "httpDnsDao");
        Intrinsics.checkParameterIsNotNull(deviceResource, "deviceResource");
        Intrinsics.checkParameterIsNotNull(allnetDnsConfig, "allnetDnsConfig");
        this.envVariant = envVariant;
        this.httpDnsDao = httpDnsDao;
        this.deviceResource = deviceResource;
        this.allnetDnsConfig = allnetDnsConfig;
        // The three values are built on first use. The logger is first forced by the init log line
        // below, while the context and executor wait until a report is posted.
        this.appContextLazy = LazyKt.lazy(new kotlin.jvm.functions.Function0<Context>() {
            @Override
            public final Context invoke() {
                return getDeviceResource().getContext().getApplicationContext();
            }
        });
        this.loggerLazy = LazyKt.lazy(new kotlin.jvm.functions.Function0<Logger>() {
            @Override
            @NotNull
            public final Logger invoke() {
                return getDeviceResource().getLogger();
            }
        });
        this.threadExecutorLazy = LazyKt.lazy(new kotlin.jvm.functions.Function0<ExecutorService>() {
            @Override
            @NotNull
            public final ExecutorService invoke() {
                return getDeviceResource().getIoExecutor();
            }
        });
        this.subCaches = new ConcurrentHashMap<>();
        // An empty appId or appSecret throws IllegalArgumentException, so no instance is created
        // and init propagates the exception.
        if (this.allnetDnsConfig.getAppId().length() == 0) {
            throw new IllegalArgumentException("appId cannot be null");
        }
        if (this.allnetDnsConfig.getAppSecret().length() == 0) {
            throw new IllegalArgumentException("appSecret cannot be null");
        }
        Logger.info$default(getLogger(), tag, "init. appId:" + this.allnetDnsConfig.getAppId() + ", appSecret:***", null, null, 12, null);
        // Read only after the credential checks pass, so a rejected config never gets this far.
        this.enabled = envVariant.isEnabled();
    }

    // Hook run once before the shared instance is created; it does nothing.
    public static final void onInit(String region) {
    }

    /**
     * Skips reporting when this instance is disabled or the URL is empty. Otherwise the callbacks
     * run later on the executor, not on the caller's thread.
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
     * idle sub is released and removed, so the next call for that host builds a fresh one. Lookups
     * run one at a time, so no sub is released while another call uses it.
     */
    private final synchronized List<IpInfo> lookupWithSubCache(String host, String url, boolean onlyCache) {
        if (!globalEnabled) {
            return null;
        }
        AllnetDnsResolver subState;
        // containsKey then get is two separate map reads; no other lookup removes the entry in
        // between.
        if (this.subCaches.containsKey(host)) {
            subState = this.subCaches.get(host);
            // A null here means the entry vanished between the two reads. The code throws
            // NullPointerException rather than creating a new resolver.
            if (subState == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Logger.info$default(getLogger(), tag, "get exist sub(" + host + ')', null, null, 12, null);
        } else {
            // A new resolver shares the request, device resource and database; the credentials are
            // passed per call to lookup below.
            subState = new AllnetDnsResolver(host, this.envVariant, this.deviceResource, this.httpDnsDao);
            this.subCaches.put(host, subState);
            Logger.info$default(getLogger(), tag, "create sub(" + host + ')', null, null, 12, null);
        }
        List<IpInfo> lookup = subState.lookup(url, onlyCache, this.allnetDnsConfig.getAppId(), this.allnetDnsConfig.getAppSecret());
        // isBusy is checked after the lookup returns, so a host with work still pending keeps its
        // resolver and RAM cache for the next call.
        if (!subState.isBusy()) {
            subState.clearRamCache();
            this.subCaches.remove(host);
            Logger.info$default(getLogger(), tag, "sub (" + host + ") cache release", null, null, 12, null);
        } else {
            Logger.info$default(getLogger(), tag, "sub(" + host + ") still in the cache", null, null, 12, null);
        }
        return lookup;
    }

    private final void postCallback(final ExtDnsCallback callback, final String url, final String ip, final HostState hostState) {
        getThreadExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                // The per-call callback runs first, then the global one, with the same values;
                // clientIp goes through NetUtil.stringOrEmpty to fit the callback's non-null
                // parameter.
                if (callback != null) {
                    callback.onDnsResult(getAppContext(), url, ip, hostState.getPending(), hostState.getReady(), NetUtil.stringOrEmpty(hostState.getClientIp()));
                }
                // The static callback is read when the task runs, not when it is posted, so a
                // change made in between is seen.
                ExtDnsCallback globalCallback = AllnetHttpDnsLogic.extDnsCallback;
                if (globalCallback != null) {
                    globalCallback.onDnsResult(getAppContext(), url, ip, hostState.getPending(), hostState.getReady(), NetUtil.stringOrEmpty(hostState.getClientIp()));
                }
            }
        });
    }

    @NotNull
    public final DeviceResource getDeviceResource() {
        return this.deviceResource;
    }

    private final void fillInetAddress(@NotNull IpInfo info) {
        CopyOnWriteArrayList copyOnWriteArrayList;
        try {
            // IPv4 text is parsed into bytes and bound to the host name with getByAddress, which
            // makes no network query. IPv6 literals go through getByName, which parses a literal
            // without a query. Any other string leaves info untouched.
            if (IpUtils.isIpv4(info.getIp())) {
                InetAddress inetAddress = InetAddress.getByAddress(info.getHost(), IpUtils.parseIpv4(info.getIp()));
                info.setInetAddress(inetAddress);
                // The single address is also stored as a one-element list.
                copyOnWriteArrayList = new CopyOnWriteArrayList(CollectionsKt.listOf(inetAddress));
            } else if (IpUtils.isIpv6(info.getIp())) {
                InetAddress inetAddress2 = InetAddress.getByName(info.getIp());
                info.setInetAddress(inetAddress2);
                copyOnWriteArrayList = new CopyOnWriteArrayList(CollectionsKt.listOf(inetAddress2));
            } else {
                return;
            }
            info.setInetAddressList(copyOnWriteArrayList);
        } catch (UnknownHostException ex) {
            // A failure is only logged; the IpInfo keeps its earlier address fields and stays in
            // the returned list.
            Logger.warn$default(getLogger(), tag, "create inetAddress fail " + info.getIp(), null, null, 12, null);
        }
    }

    private final List<IpInfo> resolveIps(String host, String url, boolean onlyCache) {
        if (!this.enabled) {
            return null;
        }
        // These checks run in order: disabled instance, empty host, global switch, then an
        // IP-literal host. Each returns null before any resolver is created.
        if ((host.length() == 0) == true) {
            Logger.debug$default(getLogger(), tag, "ignore empty host. url:" + url, null, null, 12, null);
            return null;
        } else if (!globalEnabled) {
            Logger.info$default(getLogger(), tag, "allnet global disabled. ignore host:" + host, null, null, 12, null);
            return null;
        } else if (IpUtils.isIpAddress(host)) {
            Logger.debug$default(getLogger(), tag, "ignore ip. host(" + host + ')', null, null, 12, null);
            return null;
        } else {
            List<IpInfo> lookupWithSubCache = lookupWithSubCache(host, url, onlyCache);
            if (lookupWithSubCache != null) {
                // Addresses are filled in place, so the caller receives the same list objects, now
                // mutated.
                for (IpInfo ipInfo : lookupWithSubCache) {
                    fillInetAddress(ipInfo);
                }
                // Only non-empty results are logged; an empty list is still returned and stays
                // distinct from null.
                if (NetUtil.intOrZero(Integer.valueOf(lookupWithSubCache.size())) > 0) {
                    Logger.verbose$default(getLogger(), tag, "lookup ext dns " + lookupWithSubCache, null, null, 12, null);
                }
            }
            return lookupWithSubCache;
        }
    }

        /**
         * Returns null for a null context, otherwise the shared instance, creating it on the first
         * call. Later calls ignore their arguments, so the first successful call fixes the region,
         * credentials and executor.
         */
        @Nullable
        public static AllnetHttpDnsLogic init(@Nullable Context context, @NotNull String region, @NotNull String appId, @NotNull String appSecret, @NotNull ExecutorService executor) {
            LogLevel level;
            Intrinsics.checkParameterIsNotNull(region, "region");
            Intrinsics.checkParameterIsNotNull(appId, "appId");
            Intrinsics.checkParameterIsNotNull(appSecret, "appSecret");
            Intrinsics.checkParameterIsNotNull(executor, "executor");
            if (context != null) {
                if (AllnetHttpDnsLogic.instance == null) {
                    synchronized (AllnetHttpDnsLogic.class) {
                        // The second check, made under the class lock, stops two threads that both
                        // passed the first check from building two instances.
                        if (AllnetHttpDnsLogic.instance == null) {
                            AllnetHttpDnsLogic.onInit(region);
                            // The request gets the region upper-cased with the default locale,
                            // while the config keeps it as passed.
                            String regionUpper = region.toUpperCase();
                            Intrinsics.checkExpressionValueIsNotNull(regionUpper, "(this as java.lang.String).toUpperCase()");
                            HttpDnsRequest httpDnsRequest = new HttpDnsRequest(ApiEnv.RELEASE, regionUpper);

                            // An appId of "test" turns on verbose logging; any other id logs
                            // warnings and above.
                            if (Intrinsics.areEqual(appId, "test")) {
                                level = LogLevel.LEVEL_VERBOSE;
                            } else {
                                level = LogLevel.LEVEL_WARNING;
                            }
                            Logger okLogger = new Logger(level);

                            DnsDatabase httpDnsDao = DnsDatabase.createDefault(context);
                            ConfigStore configStore = new ConfigStore(context, okLogger);
                            // Mode 0 opens this preferences file as private to the app.
                            SharedPreferences spconfig = context.getSharedPreferences("allnetHttpDnsInstance", 0);
                            Intrinsics.checkExpressionValueIsNotNull(spconfig, "spconfig");
                            DeviceResource deviceResource = new DeviceResource(context, okLogger, spconfig, configStore, executor);
                            // Mask 16 gives the config no per-config callback and keeps appId and
                            // appSecret as passed.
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
        public static List<IpInfo> lookup(@NotNull String host, @NotNull String url, boolean onlyCache) {
            Intrinsics.checkParameterIsNotNull(host, "host");
            Intrinsics.checkParameterIsNotNull(url, "url");
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            if (instanceVal != null) {
                return instanceVal.resolveIps(host, url, onlyCache);
            }
            return null;
        }

        /**
         * Does nothing before init. A null per-call callback is allowed, and then only the global
         * one, if set, is notified.
         */
        public static void reportResult(@Nullable ExtDnsCallback extDnsCallback, @NotNull String url, @NotNull String ip, @NotNull HostState result) {
            Intrinsics.checkParameterIsNotNull(url, "url");
            Intrinsics.checkParameterIsNotNull(ip, "ip");
            Intrinsics.checkParameterIsNotNull(result, "result");
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            if (instanceVal != null) {
                instanceVal.notifyResult(extDnsCallback, url, ip, result);
            }
        }

        /**
         * Returns 0 without an instance, otherwise computeStatus's 0 or 1.
         */
        public static int getStatus() {
            AllnetHttpDnsLogic instanceVal = AllnetHttpDnsLogic.instance;
            return NetUtil.intOrZero(instanceVal != null ? Integer.valueOf(instanceVal.computeStatus()) : null);
        }
}
