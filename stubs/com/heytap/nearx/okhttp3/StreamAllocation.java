// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import okhttp3.internal.connection.RealConnection;

/** A call's hold on its connection: the route and address last tried, the connection acquired. */
public final class StreamAllocation {
    public volatile Address address;
    public volatile Route route;
    volatile RealConnection connection;

    /** The connection takes no further exchanges, so the next attempt connects anew. */
    public void noNewStreams() {
        RealConnection current = connection;
        if (current != null) {
            synchronized (current) {
                current.setNoNewExchanges(true);
            }
        }
    }
}
