package app.common;

import app.cloudconfig.net.ExecRequest;
import app.cloudconfig.net.ExecResponse;

import com.heytap.nearx.okhttp3.HttpUrl;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * The contracts of the library's components, registered on a HeyCenter.
 */
public final class Components {
    /**
     * Only a holder for the nested interfaces; it is never instantiated.
     */
    private Components() {
    }

    /** Takes connect results and lookup outcomes back to the DNS layer. */
    public interface DnsReporter {
        void onConnectResult(String host, Integer port, String connIp, boolean success, String errorMsg);

        void reportResult(String url, String ip, int errno, boolean detail, boolean httpSuccess, String error);

        int resolveFlags(String host);

        void evictHost(String host);
    }

    /** Whether connection failures are reported. */
    public interface FailureReportSwitch {
        boolean isEnabled();
    }

    /** Closes connections to hosts whose addresses changed. */
    public interface ConnectionEvictListener {
        /**
         * Two forms: the first drops the given IPs of one host, the second drops the listed hosts.
         */
        void evict(String host, List<String> ips);

        void evict(List<String> hosts);
    }

    /** Headers to add to a request for the given URL; an empty value removes the header. */
    public interface RequestHeaderProvider {
        Map<String, String> provideHeaders(String url);
    }

    /** Reads a response's headers through the given getter. */
    public interface ResponseHeaderInterceptor {
        /**
         * headerGet is called with a header name and returns that header's value.
         */
        void interceptHeaders(String url, Function1<? super String, String> headerGet);
    }

    /** The app's own checks, offered as a process-wide service. */
    public interface AppService {
        boolean verifyAsIpAddress(String host);
    }

    /** Parses a URL, offered as a process-wide service; null when it is not one. */
    public interface IUrlParse {
        HttpUrl parse(String url);
    }

    /** Runs the cloud config client's HTTP requests on the center's HTTP stack. */
    public interface RequestDispatcher {
        /**
         * Failures surface as IOException. Unlike RequestExecutor, no TimeoutException is
         * declared.
         */
        ExecResponse doRequest(ExecRequest request) throws IOException;
    }

    /** Takes the errors of the library's components to the app. */
    public interface ComponentLogger {
        void log(String msg, Throwable throwable);
    }
}
