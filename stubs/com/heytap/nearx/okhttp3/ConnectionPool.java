// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.internal.connection.RealConnection;

/** okhttp's pool, plus eviction by host: the fork's pool can drop one host's connections. */
public final class ConnectionPool {
    final okhttp3.ConnectionPool delegate = new okhttp3.ConnectionPool();
    private final Map<RealConnection, String> hosts = new WeakHashMap<>();

    synchronized void track(okhttp3.Connection connection) {
        hosts.put((RealConnection) connection, connection.route().address().url().host());
    }

    /** No new exchange goes to the host's connections; idle ones are closed now. */
    public void evictByHost(String host) {
        ArrayList<RealConnection> evicted = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<RealConnection, String> entry : hosts.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(host)) {
                    evicted.add(entry.getKey());
                }
            }
            hosts.keySet().removeAll(evicted);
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
