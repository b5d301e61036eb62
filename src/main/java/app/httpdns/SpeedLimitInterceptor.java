/*
 * Throttles request and response bodies while the client has speed limiting enabled. It wraps each
 * body so its bytes pass through the SpeedLimiter and report to the SpeedListener that
 * SpeedLimitManager holds. With limiting off, requests and responses pass through untouched.
 */
package app.httpdns;

import com.heytap.nearx.okhttp3.Interceptor;
import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.RequestBody;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.okhttp3.ResponseBody;
import com.heytap.nearx.tap.LimitedRequestBody;
import com.heytap.nearx.tap.LimitedResponseBody;
import com.heytap.nearx.tap.SpeedLimitManager;
import com.heytap.nearx.tap.SpeedLimiter;
import com.heytap.nearx.tap.SpeedListener;

import java.io.IOException;

//限速拦截器
public final class SpeedLimitInterceptor implements Interceptor {
    private final OkHttpClient client;

    public SpeedLimitInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (client.enableSpeedLimit()) {
            Request request = chain.request();
            RequestBody requestBody = request.body();
            // Requests without a body are sent as they are; for them only the response side is
            // limited.
            if (requestBody != null) {
                Request.Builder requestBuilder = request.newBuilder();
                String method = request.method();
                // The limiter and listener are fetched from the manager on every call rather than
                // stored in the interceptor.
                SpeedLimiter limiter = SpeedLimitManager.Companion.getInstance().getLimiter();
                SpeedListener listener = SpeedLimitManager.Companion.getInstance().getListener();
                // Reuses the original method so that only the body is swapped.
                Request limitedRequest = requestBuilder.method(method, new LimitedRequestBody(requestBody, limiter, listener)).build();
                if (limitedRequest != null) {
                    request = limitedRequest;
                }
            }
            Response response = chain.proceed(request);
            ResponseBody responseBody = response.body;
            // The enableSpeedLimit check happens before the call, so the response of a request
            // that took this branch is limited even if the setting changes during the call.
            if (responseBody != null) {
                Response.Builder responseBuilder = response.newBuilder();
                SpeedLimiter limiter = SpeedLimitManager.Companion.getInstance().getLimiter();
                SpeedListener listener = SpeedLimitManager.Companion.getInstance().getListener();
                Response limitedResponse = responseBuilder.body(new LimitedResponseBody(responseBody, limiter, listener)).build();
                if (limitedResponse != null) {
                    return limitedResponse;
                }
            }
            return response;
        } else {
            Response response = chain.proceed(chain.request());
            return response;
        }
    }
}
