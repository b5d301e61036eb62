// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import app.net.core.model.NetworkType;

public final class Address {
    /** The network of the call the address was made for. */
    public final NetworkType network;
    /** Scheme, host and port, as okhttp's Address.url(). */
    final okhttp3.HttpUrl url;

    Address(okhttp3.HttpUrl url, NetworkType network) {
        this.url = url;
        this.network = network;
    }

    public HttpUrl url() {
        return new HttpUrl(url);
    }
}
