// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

/** Takes okhttp's events to the fork's parts: the call a lookup is for, the pool's connections. */
final class EventBridge extends okhttp3.EventListener {
    static final ThreadLocal<okhttp3.Call> CURRENT_CALL = new ThreadLocal<>();
    private final OkHttpClient client;

    EventBridge(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void dnsStart(okhttp3.Call call, String domainName) {
        CURRENT_CALL.set(call);
    }

    @Override
    public void connectionAcquired(okhttp3.Call call, okhttp3.Connection connection) {
        client.connectionPool().track(connection);
    }
}
