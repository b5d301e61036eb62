package com.heytap.nearx.tap;

import java.io.IOException;

/**
 * A failure to connect on any route; its cause is the first connect failure.
 */
public final class RouteException extends IOException {
    /**
     * The message is the cause's toString, as with IOException(Throwable).
     */
    public RouteException(IOException cause) {
        super(cause);
    }
}
