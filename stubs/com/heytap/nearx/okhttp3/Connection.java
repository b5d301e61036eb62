// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

public final class Connection {
    private final Route route;
    private final Protocol protocol;

    Connection(Route route, Protocol protocol) {
        this.route = route;
        this.protocol = protocol;
    }

    public Route route() {
        return route;
    }

    public Protocol protocol() {
        return protocol;
    }
}
