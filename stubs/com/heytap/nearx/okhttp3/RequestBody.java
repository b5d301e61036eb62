// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.IOException;

import okio.BufferedSink;

public abstract class RequestBody extends okhttp3.RequestBody {
    public static RequestBody of(final okhttp3.RequestBody body) {
        if (body == null || body instanceof RequestBody) {
            return (RequestBody) body;
        }
        return new RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                body.writeTo(sink);
            }
        };
    }
}
