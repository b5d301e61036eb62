// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import app.httpdns.ConnectionFailureInterceptor;
import app.httpdns.ConnectionPoolEvictor;
import app.httpdns.DnsStub;
import app.httpdns.ServerCallLogInterceptor;
import app.httpdns.SpeedLimitInterceptor;

import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * As the fork does: lookups go through DnsStub and the center, and the library's interceptors run
 * in every call.
 */
public final class OkHttpClient {
    final okhttp3.OkHttpClient delegate;
    private final HeyCenter center;
    private final boolean enableSpeedLimit;
    private final ConnectionPool connectionPool = new ConnectionPool();
    // DnsCallbackDispatcher holds its listeners weakly, so the client keeps its evictor.
    private final ConnectionPoolEvictor evictor;

    OkHttpClient(Builder builder) {
        center = builder.center;
        enableSpeedLimit = builder.enableSpeedLimit;
        final Dns dns = builder.dns;
        okhttp3.OkHttpClient.Builder delegateBuilder = new okhttp3.OkHttpClient.Builder()
                .connectionPool(connectionPool.delegate)
                .dns(host -> lookup(dns, host))
                .eventListenerFactory(call -> new EventBridge(this));
        delegateBuilder.addInterceptor(Interceptor.toOkHttp(new ConnectionFailureInterceptor(center)));
        for (Interceptor interceptor : builder.interceptors) {
            delegateBuilder.addInterceptor(Interceptor.toOkHttp(interceptor));
        }
        delegateBuilder.addNetworkInterceptor(Interceptor.toOkHttp(new ServerCallLogInterceptor(center)));
        delegateBuilder.addNetworkInterceptor(Interceptor.toOkHttp(new SpeedLimitInterceptor(this)));
        for (Interceptor interceptor : builder.networkInterceptors) {
            delegateBuilder.addNetworkInterceptor(Interceptor.toOkHttp(interceptor));
        }
        delegate = delegateBuilder.build();
        evictor = new ConnectionPoolEvictor(this);
    }

    private List<InetAddress> lookup(Dns dns, String host) throws UnknownHostException {
        DnsStub stub = (DnsStub) DnsStub.wrap(dns, center);
        okhttp3.Call call = EventBridge.CURRENT_CALL.get();
        EventBridge.CURRENT_CALL.remove();
        Request request = call == null ? null : new Request(call.request());
        stub.configure(request == null ? 80 : request.url.port(), request);
        return stub.lookup(host);
    }

    public HeyCenter heyCenter() {
        return center;
    }

    public boolean enableSpeedLimit() {
        return enableSpeedLimit;
    }

    public ConnectionPool connectionPool() {
        return connectionPool;
    }

    public Call newCall(final Request request) {
        final okhttp3.Call call = delegate.newCall(request.delegate);
        return new Call() {
            @Override
            public Request request() {
                return request;
            }

            @Override
            public Response execute() throws IOException {
                return new Response(call.execute());
            }
        };
    }

    public static final class Builder {
        private Dns dns = Dns.SYSTEM;
        private HeyCenter center;
        private boolean enableSpeedLimit;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private final List<Interceptor> networkInterceptors = new ArrayList<>();

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        /** The center the client's library parts use. */
        public Builder heyCenter(HeyCenter center) {
            this.center = center;
            return this;
        }

        public Builder enableSpeedLimit(boolean enable) {
            this.enableSpeedLimit = enable;
            return this;
        }

        public List<Interceptor> interceptors() {
            return interceptors;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder addNetworkInterceptor(Interceptor interceptor) {
            networkInterceptors.add(interceptor);
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(this);
        }
    }
}
