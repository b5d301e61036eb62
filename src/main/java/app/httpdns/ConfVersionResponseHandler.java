/*
 * Reads the TAP-APP-CONF-VER header from responses. When the product id in that header matches
 * this handler's product id, it passes the server's version number to the CloudConfig through
 * onVersionUpdate.
 */
package app.httpdns;

import app.cloudconfig.adapter.CloudConfig;
import app.common.Components.ResponseHeaderInterceptor;
import app.net.util.NetUtil;

import com.heytap.nearx.taphttp.core.HeyCenter;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

//请求响应头拦截，解析响应头和CloudConfig
public final class ConfVersionResponseHandler implements ResponseHeaderInterceptor {
    final String productId;
    final CloudConfig session;


    ConfVersionResponseHandler(CloudConfig session, HeyCenter center, String productId) {
        this.session = session;
        this.productId = productId;

    }

    @Override
    public void interceptHeaders(String url, Function1<? super String, String> headerGet) {
        String responseVersion = headerGet.invoke("TAP-APP-CONF-VER");
        if (responseVersion != null) {
            // Splits on every colon: "abc: 7" gives abc and " 7". A value with no colon gives one
            // part and is ignored, and any parts after the second are ignored.
            List<String> configVersion = StringsKt.split(responseVersion, new String[]{":"}, false, 0);
            if (configVersion.size() >= 2) {
                String responseProductId = CollectionsKt.first(configVersion).toString();
                CharSequence tmp = StringsKt.trim(configVersion.get(1));
                // Only the version part is trimmed, so "abc: 7" yields 7 while " abc:7" keeps the
                // leading space in the product id and will not match. A non-numeric version goes
                // through NetUtil.intOrZero instead of throwing.
                int responseVer = NetUtil.intOrZero(StringsKt.toIntOrNull(tmp.toString()));
                // 如果交互的productId 和cloudProductId 相同，那么校验版本号信息.
                if (Intrinsics.areEqual(responseProductId, productId)) {
                    session.onVersionUpdate(responseVer);
                }
            }
        }
    }

}
