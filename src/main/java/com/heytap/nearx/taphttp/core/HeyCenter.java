/*
 * Holds two kinds of state: process-wide services and a lazily built IO pool in static fields, and
 * per-instance components, a user agent and four copy-on-write lists of hooks. Header hooks are
 * only collected here and handed out, and dispatcher passes each event on to the reporters. lookup
 * runs a RealChain over a snapshot of the lookup interceptors, ends in the caller's localDns, and
 * reorders the result when it carries a filter.
 */
package com.heytap.nearx.taphttp.core;

import android.content.Context;

import app.common.Components.RequestHeaderProvider;
import app.common.Components.ResponseHeaderInterceptor;
import app.common.Logger;
import app.net.core.NetCore.EventReporter;
import app.net.dns.DnsResult;
import app.net.dns.LookupRequest;
import app.net.interceptor.Interceptor;
import app.net.interceptor.LookupInterceptor;

import com.heytap.httpdns.dnsList.DnsIndex;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

import okhttp3.httpdns.IpInfo;

/**
 * The library's core: process-wide services, this client's components, the DNS lookup chain,
 * the request/response header hooks and the call-event reporters.
 */
public final class HeyCenter {
    /**
     * Shared by every HeyCenter in the process and keyed by the Class passed to addService.
     */
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static volatile ExecutorService ioPool;

    private final Context context;
    private final Logger logger;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists: a loop over one sees the list as it was when the loop began, so hooks
     * added meanwhile are seen from the next pass on.
     */
    private final List<LookupInterceptor> lookupInterceptors = new CopyOnWriteArrayList<>();
    private final List<RequestHeaderProvider> reqHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<ResponseHeaderInterceptor> rspHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<EventReporter> eventReporters = new CopyOnWriteArrayList<>();
    /**
     * Calls the reporters in the order they were added. An exception from one stops the loop and
     * reaches the caller.
     */
    private final EventReporter dispatcher = (kind, tags, args) -> {
        for (EventReporter reporter : eventReporters) {
            reporter.report(kind, tags, args);
        }
    };

    private volatile String userAgent;

    public HeyCenter(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public static <T> void addService(Class<T> clazz, T service) {
        services.put(clazz, service);
    }

    /**
     * addService stores each value under its own Class<T>, so the cast matches what was stored. An
     * unregistered class gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        return (T) services.get(clazz);
    }

    /**
     * Double-checked locking: ioPool is volatile, so a thread that sees it non-null also sees a
     * fully built pool, and the lock lets only one thread create it.
     */
    public static ExecutorService getIOExcPool() {
        if (ioPool == null) {
            synchronized (HeyCenter.class) {
                if (ioPool == null) {
                    ioPool = Executors.newCachedThreadPool(runnable -> {
                        Thread thread = new Thread(runnable, "hey-io");
                        // Daemon threads do not hold the JVM open.
                        thread.setDaemon(true);
                        return thread;
                    });
                }
            }
        }
        return ioPool;
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The User-Agent the client puts on requests that have none. */
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public <T> void regComponent(Class<T> clazz, T component) {
        components.put(clazz, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> clazz) {
        return (T) components.get(clazz);
    }

    /** The first interceptor added runs first. */
    public void addLookupInterceptors(LookupInterceptor interceptor) {
        lookupInterceptors.add(interceptor);
    }

    public void addRequestHeaderHandle(RequestHeaderProvider provider) {
        reqHeaderInterceptors.add(provider);
    }

    public Iterable<RequestHeaderProvider> getReqHeaderInterceptors() {
        return reqHeaderInterceptors;
    }

    public void addResponseHeaderInterceptors(ResponseHeaderInterceptor interceptor) {
        rspHeaderInterceptors.add(interceptor);
    }

    public Iterable<ResponseHeaderInterceptor> getRspHeaderInterceptors() {
        return rspHeaderInterceptors;
    }

    public void addEventReporter(EventReporter reporter) {
        eventReporters.add(reporter);
    }

    /** Hands each call event to every reporter added. */
    public EventReporter dispatcher() {
        return dispatcher;
    }

    /**
     * Runs the lookup interceptors (none when useHttpDns is off), ending in localDns; a filter on
     * the result orders the entries.
     */
    public List<IpInfo> lookup(String host, int port, boolean useHttpDns, String url, boolean retry,
                               Function1<? super String, ? extends List<? extends IpInfo>> localDns) throws UnknownHostException {
        // The copy fixes the chain for this lookup. With useHttpDns off the chain is empty, and
        // proceed goes straight to localDns.
        List<LookupInterceptor> chain = useHttpDns ? new ArrayList<>(lookupInterceptors) : new ArrayList<>();
        LookupRequest request = new LookupRequest(new DnsIndex(host, port), url, retry);
        DnsResult result = new RealChain(chain, 0, request, localDns).proceed(request);
        // Without a filter, the chain's list is returned as it came.
        if (result.getFilter() == null) {
            return result.getIpList();
        }
        // The filter orders all the lookup's addresses; each entry goes where its first one stands.
        List<InetAddress> addresses = new ArrayList<>();
        for (IpInfo info : result.getIpList()) {
            addresses.addAll(info.getInetAddressList() == null ? List.of() : info.getInetAddressList());
        }
        List<InetAddress> order = result.getFilter().filter(addresses);
        // Sorting a copy leaves the result's own list unchanged.
        List<IpInfo> ipList = new ArrayList<>(result.getIpList());
        // Example: entries A [a1, a2], B [b1] and C with no addresses, with the filter returning
        // [b1, a2, a1], get keys A=2, B=0 and C=3, so the order is B, A, C. An entry whose first
        // address the filter dropped gets -1 from indexOf and sorts first, and List.sort keeps
        // ties in their old order.
        ipList.sort(Comparator.comparingInt(info -> info.getInetAddressList() == null || info.getInetAddressList().isEmpty()
                ? order.size() : order.indexOf(info.getInetAddressList().get(0))));
        return ipList;
    }

    /**
     * One step of the lookup chain: index is the interceptor that runs next. Each proceed gives
     * the next step a new chain holding the request it was passed, so an interceptor may pass on a
     * changed request.
     */
    private static final class RealChain implements Interceptor.Chain {
        private final List<LookupInterceptor> interceptors;
        private final int index;
        private final LookupRequest request;
        private final Function1<? super String, ? extends List<? extends IpInfo>> localDns;

        RealChain(List<LookupInterceptor> interceptors, int index, LookupRequest request,
                  Function1<? super String, ? extends List<? extends IpInfo>> localDns) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
            this.localDns = localDns;
        }

        @Override
        public LookupRequest request() {
            return request;
        }

        @Override
        public DnsResult proceed(LookupRequest request) throws UnknownHostException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(interceptors, index + 1, request, localDns));
            }
            // Past the last interceptor, localDns resolves the request's host, and its list is
            // copied into a new DnsResult.
            return new DnsResult.Builder(request).ipList(new ArrayList<>(localDns.invoke(request.address().host()))).build();
        }
    }
}
