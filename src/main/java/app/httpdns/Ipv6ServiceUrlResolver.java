/*
 * Works like IpServiceUrlResolver without trace support. IpConfigService gets the IPv6 config code
 * and RetryConfigService gets "RetryUrl". Every other class, TraceConfigService included, gets an
 * empty code, each paired with -1.
 */
package app.httpdns;

import app.cloudconfig.adapter.api.ServiceUrlResolver;

import com.heytap.ipswitcher.config.IpConfigService;
import com.heytap.nearx.okhttp.extension.api.IPv6Config;
import com.heytap.retry.RetryConfigService;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

//ipv6配置的服务url解析器
public final class Ipv6ServiceUrlResolver implements ServiceUrlResolver {
    final IPv6Config ipv6Config;

    Ipv6ServiceUrlResolver(IPv6Config ipv6Config) {
        this.ipv6Config = ipv6Config;
    }
    //根据服务类型返回对应的配置编码
    @Override
    public Pair<String, Integer> resolveServiceUrl(Class<?> service) {
        boolean isIpv6Service = Intrinsics.areEqual(service, IpConfigService.class);
        return isIpv6Service ? new Pair<>(ipv6Config.getIpv6ConfigCode(), -1) :
                Intrinsics.areEqual(service, RetryConfigService.class) ? new Pair<>("RetryUrl", -1) :
                        new Pair<>("", -1);
    }
}
