/*
 * Resolves config codes for trace and retry only. TraceConfigService gets the trace config code
 * and RetryConfigService gets the fixed "RetryUrl". Every other class, IpConfigService included,
 * gets an empty code, each paired with -1.
 */
package app.httpdns;

import app.cloudconfig.adapter.api.ServiceUrlResolver;
import app.trace.AppTraceConfig;

import com.heytap.nearx.okhttp.trace.TraceConfigService;
import com.heytap.retry.RetryConfigService;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

//追踪服务
public final class TraceServiceUrlResolver implements ServiceUrlResolver {
    final AppTraceConfig serviceConfig;

    TraceServiceUrlResolver(AppTraceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    @Override
    public Pair<String, Integer> resolveServiceUrl(Class<?> service) {
        boolean isTraceService = Intrinsics.areEqual(service, TraceConfigService.class);
        return isTraceService ? new Pair<>(serviceConfig.getConfigCode(), -1) :
                Intrinsics.areEqual(service, RetryConfigService.class) ? new Pair<>("RetryUrl", -1) :
                        new Pair<>("", -1);
    }
}
