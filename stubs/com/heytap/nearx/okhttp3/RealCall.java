// Stand-in for the OkHttp fork the library runs in (not rebuilt): only the members the project uses, handing on to okhttp 4.12.0.
package com.heytap.nearx.okhttp3;

import java.io.IOException;

/** The fork's call; it travels on its okhttp call's request as a tag. */
final class RealCall implements Call {
    /** The request being sent: the retry step replaces it for each resend. */
    volatile Request request;
    final StreamAllocation stream = new StreamAllocation();
    okhttp3.Call delegate;

    RealCall(Request request) {
        this.request = request;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public Response execute() throws IOException {
        return new Response(delegate.execute());
    }
}
