/*
 * Supplies the headers that ServerCallLogInterceptor adds to matching outgoing requests: the
 * config version read from the CloudConfig and a GSLB header value.
 */
package app.httpdns;

import app.cloudconfig.adapter.CloudConfig;
import app.common.Components.RequestHeaderProvider;
import app.net.util.NetUtil;

import com.heytap.nearx.tap.GslbHeader;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

//CloudConfig关联到请求头提供者
public final class ConfVersionRequestProvider implements RequestHeaderProvider {
    final CloudConfig session;

    ConfVersionRequestProvider(CloudConfig session) {
        this.session = session;
    }

    @Override
    public Map<String, String> provideHeaders(String url) {
        // Builds "first:second" from the version pair; for example, product id abc with version 5
        // gives the header value abc:5, the same form ConfVersionResponseHandler splits on the
        // colon.
        Pair<String, Integer> info = session.getVersionInfo();
        return MapsKt.mapOf(TuplesKt.to("TAP-APP-CONF-VER",
                        NetUtil.stringOrEmpty(info.getFirst() + ":" + info.getSecond().intValue())),
                TuplesKt.to("GSLB-OKHTTP", GslbHeader.value()));
    }
}
