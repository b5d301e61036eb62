/*
 * Wraps one response as a function from header name to value. It is passed to each
 * ResponseHeaderInterceptor so the interceptor can read headers from that response.
 */
package app.httpdns;

import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ResponseHeaderGetter extends Lambda<String> implements Function1<String, String> {
    final Response response;

    ResponseHeaderGetter(Response response, ServerCallLogInterceptor logInterceptor, Request request) {
        super(1);
        this.response = response;
    }

    public final String getHeader(String headerName) {
        return this.response.header(headerName);
    }

    @Override
    public String invoke(String headerName) {
        return this.getHeader(headerName);
    }

}
