/*
 * Reports to the center's DnsReporter whether each call's connection to a host and IP worked. A
 * call that returns a response is judged by its status code. Connect failures, socket timeouts,
 * and route failures caused by either are reported as failures and then rethrown. Reports go out
 * only while a FailureReportSwitch is registered and enabled and a DnsReporter is registered.
 */
package app.httpdns;

import app.common.Components.DnsReporter;
import app.common.Components.FailureReportSwitch;
import app.common.Logger;
import app.common.model.RequestExtra;
import app.net.util.NetUtil;

import com.heytap.nearx.okhttp3.Interceptor;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.tap.RouteException;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

//连接异常拦截器
public final class ConnectionFailureInterceptor implements Interceptor {
    private final HeyCenter center;

    public ConnectionFailureInterceptor(HeyCenter heyCenter) {
        center = heyCenter;
    }

    //1、根据响应码计算上报结果
    private void checkResponse(Request request, Response response) {
        // Status 399 and 501 to 504 count as failures and every other code as success. For
        // example, 404 reports success with the message "rsp code 404", while 503 reports failure.
        int code = response.code;
        boolean result = false;
        int resultCode = code;
        if (code != 399) {
            boolean codeResult;
            switch (code) {
                case 501:
                case 502:
                case 503:
                case 504:
                    codeResult = false;
                    break;
                default:
                    codeResult = true;
            }
            result = codeResult;
        }

        reportResult(request, "rsp code " + resultCode, result);
    }

    /**
     * Components are looked up on every report, so registering or enabling them later takes effect
     * on the next call. A null center means nothing is reported.
     */
    private void reportResult(Request request, String errorMsg, boolean result) {
        FailureReportSwitch reportSwitch;
        if (center != null) {
            reportSwitch = center.getComponent(FailureReportSwitch.class);
        } else {
            reportSwitch = null;
        }
        // The request tag on which the client records the IP it connected to
        RequestExtra extra = request.tag(RequestExtra.class);
        DnsReporter dnsReporter;
        if (center != null) {
            dnsReporter = center.getComponent(DnsReporter.class);
        } else {
            dnsReporter = null;
        }
        if (reportSwitch != null && reportSwitch.isEnabled() && dnsReporter != null) {
            String host = request.url.host();
            Integer port = request.url.port();
            // The IP the call last connected or tried to connect to.
            String connIp = NetUtil.stringOrEmpty(extra != null ? extra.getServerIp() : null);
            dnsReporter.onConnectResult(host, port, connIp, result, errorMsg);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        try {
            //1、进入处理链中
            Response response = chain.proceed(request);
            //2、根据响应码上报结果
            this.checkResponse(request, response);
            return response;
        } catch (ConnectException e) {
            // The exception is reported and then rethrown unchanged, so callers still see the
            // failure.
            this.reportResult(request, NetUtil.stringOrEmpty(e.toString()), false);
            throw e;
        } catch (SocketTimeoutException e) {
            // A timeout is also logged before it is reported the same way as a connect failure.
            Logger logger;
            if (this.center != null) {
                logger = this.center.getLogger();
                if (logger != null) {
                    Logger.error$default(logger, "SpecialConnectionStub", "will mark failed when SocketTimeoutException", null, null, 12, null);
                }
            }
            reportResult(request, NetUtil.stringOrEmpty(e.toString()), false);
            throw e;
        } catch (RouteException routeException) {
            Throwable cause;
            cause = routeException.getCause();
            if (cause != null && (cause instanceof ConnectException || cause instanceof SocketTimeoutException)) {
                this.reportResult(request, NetUtil.stringOrEmpty(routeException.toString()), false);
            }
            throw routeException;
        }
    }
}
