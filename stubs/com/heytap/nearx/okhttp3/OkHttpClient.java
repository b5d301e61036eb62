// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import app.httpdns.ConnectionFailureInterceptor;
import app.httpdns.ConnectionPoolEvictor;
import app.httpdns.DnsStub;
import app.httpdns.HeyCenterInitializer;
import app.httpdns.RetryStub;
import app.httpdns.ServerCallLogInterceptor;
import app.httpdns.SpeedLimitInterceptor;
import app.httpdns.StatEventListenerFactory;

import com.heytap.nearx.tap.CallExtensions;
import com.heytap.nearx.okhttp.extension.HeyConfig;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * As the fork does: lookups go through DnsStub and the center, call events through
 * StatEventListenerFactory, RetryStub decides retries, redirects and 399/389 resends, and the
 * library's interceptors run in every call.
 */
public final class OkHttpClient {
    /** The most retries and resends one call makes. */
    private static final int MAX_FOLLOW_UPS = 20;
    final okhttp3.OkHttpClient delegate;
    final EventListener.Factory eventListenerFactory;
    final DnsStub dnsStub;
    private final HeyCenter center;
    private final boolean enableSpeedLimit;
    private final ConnectionPool connectionPool = new ConnectionPool();
    // DnsCallbackDispatcher holds its listeners weakly, so the client keeps its evictor.
    private final ConnectionPoolEvictor evictor;

    OkHttpClient(Builder builder) {
        center = builder.config != null ? HeyCenterInitializer.INSTANCE.createHeyCenter(builder, builder.config) : builder.center;
        enableSpeedLimit = builder.enableSpeedLimit;
        final Dns dns = builder.dns;
        dnsStub = (DnsStub) DnsStub.wrap(dns, center);
        eventListenerFactory = StatEventListenerFactory.wrap(call -> EventListener.NONE, center);
        okhttp3.OkHttpClient.Builder delegateBuilder = new okhttp3.OkHttpClient.Builder()
                .connectionPool(connectionPool.delegate)
                .dns(host -> lookup(dns, host))
                .eventListenerFactory(call -> new EventBridge(this, call.request().tag(RealCall.class)));
        delegateBuilder.addInterceptor(Interceptor.toOkHttp(this::retry));
        delegateBuilder.addInterceptor(chain -> {
            okhttp3.Request request = chain.request();
            String userAgent = center == null ? null : center.getUserAgent();
            boolean keep = userAgent == null || request.header("User-Agent") != null;
            return chain.proceed(keep ? request : request.newBuilder().header("User-Agent", userAgent).build());
        });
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

    /** A 399 resend goes to the routes RetryStub picks; other lookups go through DnsStub. */
    private List<InetAddress> lookup(Dns dns, String host) throws UnknownHostException {
        okhttp3.Call okCall = EventBridge.CURRENT_CALL.get();
        EventBridge.CURRENT_CALL.remove();
        RealCall call = okCall == null ? null : okCall.request().tag(RealCall.class);
        Request request = call == null ? null : call.request();
        if (request != null) {
            RouteSelection selection;
            try {
                selection = RetryStub.Companion.selectRetryRoutes(request, null, call.stream.route);
            } catch (InterruptedIOException e) {
                throw (UnknownHostException) new UnknownHostException(e.getMessage()).initCause(e);
            }
            if (selection != null) {
                List<InetAddress> addresses = new ArrayList<>();
                for (Route route : selection.routes()) {
                    addresses.add(route.socketAddress().getAddress());
                }
                return addresses;
            }
        }
        DnsStub stub = (DnsStub) DnsStub.wrap(dns, center);
        stub.configure(request == null ? 80 : request.url.port(), request);
        List<InetAddress> addresses = stub.lookup(host);
        if (call != null) {
            CallExtensions.setDnsType(call, stub.getDnsType());
        }
        return addresses;
    }

    /** The fork's retry step: IO failures, server errors and 399/389 answers go to RetryStub. */
    private Response retry(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        RealCall call = request.tag(RealCall.class);
        for (int followUps = 0; ; followUps++) {
            call.request = request;
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                RetryStub.evictOnException(e, this, call.stream);
                if (followUps < MAX_FOLLOW_UPS && RetryStub.shouldRetry(call, center, chain, e)) {
                    continue;
                }
                throw e;
            }
            RetryStub.evictOnServerError(response, this, call.stream.address);
            Request next = followUps < MAX_FOLLOW_UPS
                    ? RetryStub.buildRetryRequest(center, call.stream, call.stream.route, response) : null;
            if (next == null) {
                return response;
            }
            response.close();
            request = next;
        }
    }

    public HeyCenter heyCenter() {
        return center;
    }

    public boolean enableSpeedLimit() {
        return enableSpeedLimit;
    }

    public boolean followRedirects() {
        return delegate.followRedirects();
    }

    public boolean followSslRedirects() {
        return delegate.followSslRedirects();
    }

    public boolean retryOnConnectionFailure() {
        return delegate.retryOnConnectionFailure();
    }

    public ConnectionPool connectionPool() {
        return connectionPool;
    }

    /** The request's own redirect and retry switches, where set, override the client's. */
    public Call newCall(Request request) {
        boolean follow = RetryStub.shouldFollowRedirects(request, this);
        boolean followSsl = RetryStub.shouldFollowRedirectsAlt(request, this);
        boolean retry = RetryStub.shouldRetryOnConnectionFailure(request, this);
        okhttp3.OkHttpClient client = delegate;
        if (follow != client.followRedirects() || followSsl != client.followSslRedirects()
                || retry != client.retryOnConnectionFailure()) {
            client = client.newBuilder().followRedirects(follow).followSslRedirects(followSsl)
                    .retryOnConnectionFailure(retry).build();
        }
        RealCall call = new RealCall(request);
        call.delegate = client.newCall(request.delegate.newBuilder().tag(RealCall.class, call).build());
        return call;
    }

    public static final class Builder {
        private Dns dns = Dns.SYSTEM;
        private HeyCenter center;
        private HeyConfig config;
        private boolean enableSpeedLimit;
        private final List<Interceptor> interceptors = new ArrayList<>();
        private final List<Interceptor> networkInterceptors = new ArrayList<>();

        public Builder dns(Dns dns) {
            this.dns = dns;
            return this;
        }

        /** The library's settings: the client builds its center from them, as the fork does. */
        public Builder config(HeyConfig config) {
            this.config = config;
            return this;
        }

        /** The center the client's library parts use, when no config builds one. */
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
