// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import app.common.model.RequestExtra;
import app.net.core.model.NetworkType;

public final class Request {
    public final HttpUrl url;
    final okhttp3.Request delegate;

    Request(okhttp3.Request delegate) {
        this.delegate = delegate;
        this.url = new HttpUrl(delegate.url());
    }

    public HttpUrl url() {
        return url;
    }

    public <T> T tag(Class<? extends T> type) {
        return delegate.tag(type);
    }

    /** The network the request is bound to: its NetworkType tag, else the system's. */
    public NetworkType networkType() {
        NetworkType type = delegate.tag(NetworkType.class);
        return type == null ? NetworkType.DEFAULT : type;
    }

    public String header(String name) {
        return delegate.header(name);
    }

    public okhttp3.Headers headers() {
        return delegate.headers();
    }

    public String method() {
        return delegate.method();
    }

    public RequestBody body() {
        return RequestBody.of(delegate.body());
    }

    public Builder newBuilder() {
        return new Builder(delegate.newBuilder());
    }

    public static final class Builder {
        private final okhttp3.Request.Builder delegate;

        public Builder() {
            this(new okhttp3.Request.Builder());
        }

        Builder(okhttp3.Request.Builder delegate) {
            this.delegate = delegate;
        }

        public Builder url(String url) {
            delegate.url(url);
            return this;
        }

        public Builder header(String name, String value) {
            delegate.header(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            delegate.removeHeader(name);
            return this;
        }

        public Builder method(String method, RequestBody body) {
            delegate.method(method, body);
            return this;
        }

        public <T> Builder tag(Class<? super T> type, T tag) {
            delegate.tag(type, tag);
            return this;
        }

        /** Every request carries the library's RequestExtra tag. */
        public Request build() {
            okhttp3.Request request = delegate.build();
            if (request.tag(RequestExtra.class) == null) {
                request = delegate.tag(RequestExtra.class, new RequestExtra()).build();
            }
            return new Request(request);
        }
    }
}
