/*
 * Fans out connection-eviction notices to registered listeners, each held by weak reference, so
 * registering does not keep a listener alive. The static block creates the single instance.
 * addListener appends, and both evict overloads forward their arguments unchanged to every
 * listener still reachable.
 */
package app.httpdns2;

import app.common.Components.ConnectionEvictListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class DnsCallbackDispatcher implements ConnectionEvictListener {
    public static final DnsCallbackDispatcher instance;
    /**
     * CopyOnWriteArrayList lets evict iterate a snapshot while addListener runs on another thread.
     */
    private static final List<WeakReference<ConnectionEvictListener>> listeners;

    static {
        DnsCallbackDispatcher dnsCallbackDispatcher = new DnsCallbackDispatcher();
        instance = dnsCallbackDispatcher;
        listeners = new CopyOnWriteArrayList();
    }

    private DnsCallbackDispatcher() {
    }

    @Override
    public void evict(@NotNull String host, @NotNull List<String> ips) {
        Intrinsics.checkParameterIsNotNull(host, "host");
        Intrinsics.checkParameterIsNotNull(ips, "ips");
        for (WeakReference weakReference : listeners) {
            // A listener already collected yields null here and is skipped; its reference stays in
            // the list.
            ConnectionEvictListener connectionEvictListener = (ConnectionEvictListener) weakReference.get();
            if (connectionEvictListener != null) {
                connectionEvictListener.evict(host, ips);
            }
        }
    }

    @Override
    public void evict(@NotNull List<String> hosts) {
        Intrinsics.checkParameterIsNotNull(hosts, "hosts");
        for (WeakReference weakReference : listeners) {
            ConnectionEvictListener connectionEvictListener = (ConnectionEvictListener) weakReference.get();
            // Same weak-reference handling as the per-host overload: the host list is passed
            // unchanged to each listener still reachable.
            if (connectionEvictListener != null) {
                connectionEvictListener.evict(hosts);
            }
        }
    }

    public final void addListener(@NotNull ConnectionEvictListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        // Nothing blocks duplicates: a listener added twice is wrapped twice and gets each notice
        // twice.
        listeners.add(new WeakReference(listener));
    }
}
