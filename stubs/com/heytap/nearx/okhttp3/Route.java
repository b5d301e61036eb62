// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    /** How the route's address was resolved (app.common.model.DnsType values). */
    public int dnsType;
    private final Address address;
    private final Proxy proxy;
    private final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    public Address address() {
        return address;
    }

    public Proxy proxy() {
        return proxy;
    }

    public InetSocketAddress socketAddress() {
        return socketAddress;
    }
}
