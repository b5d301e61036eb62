package com.heytap.nearx.tap;

/**
 * The GSLB-OKHTTP header value: the HTTP stack's version.
 */
public final class GslbHeader {
    private GslbHeader() {
    }

    /**
     * Read from the okhttp3 package, not from the com.heytap.nearx copy.
     */
    public static String value() {
        return okhttp3.OkHttp.VERSION;
    }
}
