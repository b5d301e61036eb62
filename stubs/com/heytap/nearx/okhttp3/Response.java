// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.Closeable;

public final class Response implements Closeable {
    public final int code;
    public final ResponseBody body;
    final okhttp3.Response delegate;

    Response(okhttp3.Response delegate) {
        this.delegate = delegate;
        this.code = delegate.code();
        this.body = ResponseBody.of(delegate.body());
    }

    public int code() {
        return code;
    }

    /**
     * Each call wraps the delegate's request in a new Request object, unlike OkHttp, whose
     * request() returns the same stored Request every time.
     */
    public Request request() {
        return new Request(delegate.request());
    }

    public String header(String name) {
        return delegate.header(name);
    }

    public okhttp3.Headers headers() {
        return delegate.headers();
    }

    public Builder newBuilder() {
        return new Builder(delegate.newBuilder().body(body));
    }

    @Override
    public void close() {
        delegate.close();
    }

    public static final class Builder {
        private final okhttp3.Response.Builder delegate;

        Builder(okhttp3.Response.Builder delegate) {
            this.delegate = delegate;
        }

        public Builder body(ResponseBody body) {
            delegate.body(body);
            return this;
        }

        public Response build() {
            return new Response(delegate.build());
        }
    }
}
