// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }

    /** Runs a fork interceptor inside okhttp's chain. */
    static okhttp3.Interceptor toOkHttp(final Interceptor interceptor) {
        return chain -> interceptor.intercept(new Chain() {
            @Override
            public Request request() {
                return new Request(chain.request());
            }

            @Override
            public Response proceed(Request request) throws IOException {
                return new Response(chain.proceed(request.delegate));
            }
        }).delegate;
    }
}
