package com.heytap.nearx.tap;

import com.heytap.nearx.okhttp3.Request;

/**
 * Tells which requests get the center's shared headers: those over HTTP or HTTPS.
 */
public final class RequestMatcher {
    private RequestMatcher() {
    }

    public static boolean matches(Request request) {
        // Exact match: only the lowercase strings http and https qualify.
        String scheme = request.url.scheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
