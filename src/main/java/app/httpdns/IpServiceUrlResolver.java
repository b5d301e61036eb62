/*
 * Maps a config service class to the code its config is fetched with. IpConfigService gets the
 * IPv6 config code, TraceConfigService gets the trace config code, and RetryConfigService gets the
 * fixed "RetryUrl". Any other class gets an empty code, and every pair carries -1.
 */
package app.httpdns;

import app.cloudconfig.adapter.api.ServiceUrlResolver;
import app.trace.AppTraceConfig;

import com.heytap.ipswitcher.config.IpConfigService;
import com.heytap.nearx.okhttp.extension.api.IPv6Config;
import com.heytap.nearx.okhttp.trace.TraceConfigService;
import com.heytap.retry.RetryConfigService;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

//ip转换的url解析器
public final class IpServiceUrlResolver implements ServiceUrlResolver {
    final IPv6Config ipv6Config;

    final AppTraceConfig serviceConfig;

    IpServiceUrlResolver(IPv6Config ipv6Config, AppTraceConfig serviceConfig) {
        this.ipv6Config = ipv6Config;
        this.serviceConfig = serviceConfig;
    }

    @Override
    public Pair<String, Integer> resolveServiceUrl(Class<?> service) {
        // Classes are compared by equality, so a subclass of a listed service falls through to the
        // empty code.
        boolean isIpv6Service = Intrinsics.areEqual(service, IpConfigService.class);
        return isIpv6Service ? new Pair<>(ipv6Config.getIpv6ConfigCode(), -1) :
                Intrinsics.areEqual(service, TraceConfigService.class) ? new Pair<>(serviceConfig.getConfigCode(), -1) :
                        Intrinsics.areEqual(service, RetryConfigService.class) ? new Pair<>("RetryUrl", -1) :
                                new Pair<>("", -1);
    }
}
