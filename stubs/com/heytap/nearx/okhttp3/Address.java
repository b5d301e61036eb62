// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

public final class Address {
    final okhttp3.Address delegate;

    Address(okhttp3.Address delegate) {
        this.delegate = delegate;
    }

    public HttpUrl url() {
        return new HttpUrl(delegate.url());
    }
}
