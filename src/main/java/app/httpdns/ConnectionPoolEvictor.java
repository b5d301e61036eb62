/*
 * Drops pooled connections for hosts when the DNS callback dispatcher calls it, so later calls to
 * those hosts open new connections.
 */
package app.httpdns;

import app.common.Components.ConnectionEvictListener;
import app.httpdns2.DnsCallbackDispatcher;

import com.heytap.nearx.okhttp3.OkHttpClient;

import java.util.List;

public final class ConnectionPoolEvictor implements ConnectionEvictListener {
    private final OkHttpClient client;

    public ConnectionPoolEvictor(OkHttpClient client) {
        this.client = client;
        // Registers itself with the shared dispatcher from inside the constructor, so evictions
        // can arrive as soon as construction starts.
        DnsCallbackDispatcher.instance.addListener(this);
    }

    /**
     * 回收指定域名的连接
     */
    @Override
    public void evict(String host, List<String> ips) {
        // Evicts every pooled connection for the host, whatever the IP list holds.
        client.connectionPool().evictByHost(host);
    }

    /**
     * 回收多个指定域名的连接
     */
    @Override
    public void evict(List<String> hosts) {
        for (String host : hosts) {
            client.connectionPool().evictByHost(host);
        }
    }
}
