// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

public final class Handshake {
    final okhttp3.Handshake delegate;

    Handshake(okhttp3.Handshake delegate) {
        this.delegate = delegate;
    }
}
