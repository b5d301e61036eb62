/*
 * Interceptor for server calls. For requests that RequestMatcher accepts, it adds headers from the
 * center's RequestHeaderProvider list. It then logs the request, runs the call, hands the response
 * to each registered ResponseHeaderInterceptor, and logs the result. Any throwable from the chain
 * or from those interceptors is logged and rethrown. The logger comes from the center through a
 * lazy holder built with LoggerProvider.
 */
package app.httpdns;

import app.common.Components.RequestHeaderProvider;
import app.common.Components.ResponseHeaderInterceptor;
import app.common.Logger;

import com.heytap.nearx.okhttp3.Interceptor;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.tap.RequestMatcher;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ServerCallLogInterceptor implements Interceptor {
    static final KProperty[] properties;
    /**
     * Resolved on first use and then cached, including a null result, so a logger the center gains
     * later is not picked up by this interceptor.
     */
    private final Lazy       loggerLazy;
    private final HeyCenter  center;

    public ServerCallLogInterceptor(HeyCenter center) {
        this.center = center;
        // Passing this lets LoggerProvider read the center through getCenter when the logger is
        // first needed.
        this.loggerLazy = LazyKt.lazy(
                new LoggerProvider(
                        // 传递https请求拦截对象
                        this)
        );
    }
    //延迟获取HeyCenter中的logger
    private Logger getLogger() {
        Lazy lazy = this.loggerLazy;
        KProperty property = properties[0];
        return (Logger) lazy.getValue();
    }


    public final HeyCenter getCenter() {
        return center;
    }

    /**
     * 自定义请求拦截处理
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        //1. 判断请求是否需要添加请求头
        Request tmp = request;

        // Requests that the matcher rejects keep their headers untouched but are still logged.
        if (RequestMatcher.matches(tmp)) {
            //2. 开始对请求添加的统一的拦截器封装
            tmp = requestHandler(tmp);
        }
        Request newRequest = tmp;
        Logger urlLogger = getLogger();
        if (urlLogger != null) {
            Logger.info$default(urlLogger, "SpecialCallServerStub", "request online : url:" + newRequest.url + ",\n ", null,
                    null, 12, null);
        }
        Logger headerLogger = getLogger();
        if (headerLogger != null) {
            Logger.info$default(headerLogger, "SpecialCallServerStub",
                    "request online:host" + newRequest.url.host() + " \n headers " + newRequest.headers(), null, null,
                    12, null);
        }
        Response response;

        try {
            response = chain.proceed(newRequest);
            //3、响应进行拦截处理
            if (center != null) {
                // Runs after the call returns, so every response header interceptor has seen the
                // headers before the caller gets the response.
                Iterable<ResponseHeaderInterceptor> rspHeaderInterceptors = center.getRspHeaderInterceptors();
                //处理不为空
                if (rspHeaderInterceptors != null) {
                    for (ResponseHeaderInterceptor interceptor : rspHeaderInterceptors) {
                        String url = request.url().toString();
                        // Uses the original request's URL, which equals the sent one because
                        // requestHandler only changes headers.
                        interceptor.interceptHeaders(url, new ResponseHeaderGetter(response, this, request));
                    }
                }
            }
            Logger codeLogger = getLogger();
            if (codeLogger != null) {
                Logger.info$default(codeLogger, "SpecialCallServerStub",
                        "response online : code:" + response.code + " ,url:" + request.url, null, null, 12, null);
            }
            Logger responseHeaderLogger = getLogger();
            if (responseHeaderLogger != null) {
                Logger.info$default(responseHeaderLogger, "SpecialCallServerStub",
                        "response online: host:" + request.url.host() + ",headers:" + response.headers(), null, null,
                        12, null);
            }
            return response;
        } catch (Throwable throwable) {
            Logger errorLogger = getLogger();
            if (errorLogger != null) {
                Logger.error$default(errorLogger, "SpecialCallServerStub", "call server failed", throwable, null, 8, null);
            }
            throw throwable;
        }
    }

    //为请求添加统一的请求头处理
    private Request requestHandler(Request request) {
        Request holder = request;
        if (center != null) {
            // 1. 获取HeyCenter中的请求拦截器
            Iterable<RequestHeaderProvider> reqHeaderInterceptors = center.getReqHeaderInterceptors();
            if (reqHeaderInterceptors != null) {
                Request.Builder builder = request.newBuilder();
                // Providers run in order on one builder, so when two providers set the same key
                // the later value replaces the earlier one.
                for (RequestHeaderProvider provider : reqHeaderInterceptors) {
                    //请求的url
                    String url = request.url().toString();
                    // 获取请求头信息
                    Map<String, String> map = provider.provideHeaders(url);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        // An empty value removes the header instead of sending it empty, so a
                        // provider can strip a header by mapping it to an empty string.
                        if (!entry.getValue().isEmpty()) {
                            builder.header(entry.getKey(), entry.getValue());
                        } else {
                            builder.removeHeader(entry.getKey());
                        }
                    }
                }
                // Built only when a provider list exists; with a null center or no list, the
                // request is returned unchanged.
                holder = builder.build();
                if (holder == null) {
                    holder = request;
                }
            }
        }
        return holder;
    }


    static {
        // Builds the descriptor for the logger property once, when the class loads, and keeps it
        // as the only entry of properties.
        PropertyReference1Impl loggerProperty = new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(ServerCallLogInterceptor.class), "logger",
                "getLogger()Lcom/heytap/common/Logger;");
        Reflection.property1(loggerProperty);
        properties = new KProperty[]{loggerProperty};
    }
}
