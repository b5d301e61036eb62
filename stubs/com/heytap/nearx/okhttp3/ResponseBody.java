// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import okio.BufferedSource;

public abstract class ResponseBody extends okhttp3.ResponseBody {
    public static ResponseBody of(final okhttp3.ResponseBody body) {
        if (body == null || body instanceof ResponseBody) {
            return (ResponseBody) body;
        }
        return new ResponseBody() {
            @Override
            public okhttp3.MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return body.contentLength();
            }

            @Override
            public BufferedSource source() {
                return body.source();
            }
        };
    }
}
