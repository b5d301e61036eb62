// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import okhttp3.internal.connection.RealConnection;

/** okhttp's pool, plus eviction by host or address: the fork's pool can drop those connections. */
public final class ConnectionPool {
    final okhttp3.ConnectionPool delegate = new okhttp3.ConnectionPool();
    private final Map<RealConnection, okhttp3.HttpUrl> addresses = new WeakHashMap<>();

    synchronized void track(okhttp3.Connection connection) {
        addresses.put((RealConnection) connection, connection.route().address().url());
    }

    /** No new exchange goes to the host's connections; idle ones are closed now. */
    public void evictByHost(String host) {
        evictWhere(url -> url.host().equalsIgnoreCase(host));
    }

    /** The same for the connections to one address. */
    public void evict(Address address) {
        evictWhere(address.url::equals);
    }

    private void evictWhere(Predicate<okhttp3.HttpUrl> matches) {
        ArrayList<RealConnection> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<RealConnection, okhttp3.HttpUrl> entry : addresses.entrySet()) {
                if (matches.test(entry.getValue())) {
                    evicted.add(entry.getKey());
                }
            }
            addresses.keySet().removeAll(evicted);
        }
        for (RealConnection connection : evicted) {
            synchronized (connection) {
                connection.setNoNewExchanges(true);
                if (connection.getCalls().isEmpty()) {
                    try {
                        connection.socket().close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
