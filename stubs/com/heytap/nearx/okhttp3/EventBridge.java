// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import app.httpdns2.HostState;
import app.net.util.NetUtil;

import com.heytap.nearx.tap.CallExtensions;
import com.heytap.nearx.tap.RequestTracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

/**
 * Takes okhttp's events to the fork's parts: the call's listener (with the fork's extra events),
 * the call a lookup is for, the call's stream, the pool's connections, and the DNS report.
 */
final class EventBridge extends okhttp3.EventListener {
    static final ThreadLocal<okhttp3.Call> CURRENT_CALL = new ThreadLocal<>();
    private final OkHttpClient client;
    private final RealCall call;
    private final EventListener listener;
    private boolean connected;

    EventBridge(OkHttpClient client, RealCall call) {
        this.client = client;
        this.call = call;
        this.listener = client.eventListenerFactory.create(call);
    }

    /** The route tried or taken, with the call's DNS type, becomes the stream's. */
    private Route route(okhttp3.HttpUrl url, Proxy proxy, InetSocketAddress socketAddress) {
        Route route = new Route(new Address(url, call.request().networkType()), proxy, socketAddress);
        route.dnsType = NetUtil.intOrZero(CallExtensions.getDnsType(call));
        call.stream.route = route;
        call.stream.address = route.address();
        return route;
    }

    /** The call's connection, on the route acquired last. */
    private Connection connection(okhttp3.Connection connection) {
        return new Connection(call.stream.route, Protocol.of(connection.protocol()));
    }

    /** Reports the call's outcome on its route to the DNS layer. */
    private void reportDns(boolean httpSuccess, String error) {
        Route route = call.stream.route;
        if (route != null) {
            HostState state = new HostState();
            state.setReady(connected);
            state.setPending(httpSuccess);
            state.setClientIp(error);
            client.dnsStub.reportDns(route, state);
        }
    }

    @Override
    public void callStart(okhttp3.Call c) {
        listener.callStart(call);
    }

    @Override
    public void dnsStart(okhttp3.Call c, String domainName) {
        CURRENT_CALL.set(c);
        listener.dnsStart(call, domainName);
    }

    @Override
    public void dnsEnd(okhttp3.Call c, String domainName, List<InetAddress> inetAddressList) {
        listener.dnsEnd(call, domainName, inetAddressList);
    }

    @Override
    public void connectStart(okhttp3.Call c, InetSocketAddress inetSocketAddress, Proxy proxy) {
        connected = false;
        route(call.request().url.delegate.resolve("/"), proxy, inetSocketAddress);
        // The IP being connected to, so that a connect failure is reported against it.
        InetAddress address = inetSocketAddress.getAddress();
        RequestTracker.INSTANCE.recordServerIp(call.request(), address == null ? "" : address.getHostAddress());
        listener.connectStart(call, inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(okhttp3.Call c) {
        listener.secureConnectStart(call);
    }

    @Override
    public void secureConnectEnd(okhttp3.Call c, okhttp3.Handshake handshake) {
        listener.secureConnectEnd(call, handshake == null ? null : new Handshake(handshake));
    }

    @Override
    public void connectEnd(okhttp3.Call c, InetSocketAddress inetSocketAddress, Proxy proxy,
                           okhttp3.Protocol protocol) {
        listener.connectSocketEnd(call, inetSocketAddress, proxy);
        listener.connectEnd(call, inetSocketAddress, proxy, Protocol.of(protocol));
    }

    @Override
    public void connectFailed(okhttp3.Call c, InetSocketAddress inetSocketAddress, Proxy proxy,
                              okhttp3.Protocol protocol, IOException ioe) {
        listener.connectFailed(call, inetSocketAddress, proxy, Protocol.of(protocol), ioe);
    }

    @Override
    public void connectionAcquired(okhttp3.Call c, okhttp3.Connection connection) {
        client.connectionPool().track(connection);
        connected = true;
        okhttp3.Route r = connection.route();
        route(r.address().url(), r.proxy(), r.socketAddress());
        call.stream.connection = (okhttp3.internal.connection.RealConnection) connection;
        listener.connectionAcquired(call, connection(connection));
    }

    @Override
    public void connectionReleased(okhttp3.Call c, okhttp3.Connection connection) {
        listener.connectionReleased(call, connection(connection));
    }

    @Override
    public void requestHeadersStart(okhttp3.Call c) {
        listener.newSteam(call);
        listener.requestHeadersStart(call);
    }

    @Override
    public void requestHeadersEnd(okhttp3.Call c, okhttp3.Request request) {
        listener.requestHeadersEnd(call, new Request(request));
    }

    @Override
    public void requestBodyStart(okhttp3.Call c) {
        listener.requestBodyStart(call);
    }

    @Override
    public void requestBodyEnd(okhttp3.Call c, long byteCount) {
        listener.requestBodyEnd(call, byteCount);
        listener.requestEnd(call, true);
    }

    @Override
    public void requestFailed(okhttp3.Call c, IOException ioe) {
        listener.requestEnd(call, false);
    }

    @Override
    public void responseHeadersStart(okhttp3.Call c) {
        listener.responseHeadersStart(call);
    }

    @Override
    public void responseHeadersEnd(okhttp3.Call c, okhttp3.Response response) {
        listener.responseHeadersEnd(call, new Response(response));
    }

    @Override
    public void responseBodyStart(okhttp3.Call c) {
        listener.responseBodyStart(call);
    }

    @Override
    public void responseBodyEnd(okhttp3.Call c, long byteCount) {
        listener.responseBodyEnd(call, byteCount);
        listener.responseEnd(call, true, null);
    }

    @Override
    public void responseFailed(okhttp3.Call c, IOException ioe) {
        listener.responseEnd(call, false, null);
    }

    @Override
    public void callEnd(okhttp3.Call c) {
        listener.callEnd(call);
        reportDns(true, null);
    }

    @Override
    public void callFailed(okhttp3.Call c, IOException ioe) {
        listener.callFailed(call, ioe);
        reportDns(false, ioe.toString());
    }
}
