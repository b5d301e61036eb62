package com.heytap.nearx.tap;

import app.common.Components.IUrlParse;

import com.heytap.nearx.okhttp3.HttpUrl;

/**
 * The URL parser a client registers; null for text that is not an http or https URL.
 */
public final class UrlParser implements IUrlParse {
    @Override
    public HttpUrl parse(String url) {
        // The text goes to HttpUrl.parse unchanged; its null result is passed on.
        return HttpUrl.parse(url);
    }
}
