/*
 * Lets the reporter look up the call's current request tags by class, through the TagProvider
 * interface.
 */
package app.httpdns;

import app.net.core.NetCore.TagProvider;

import com.heytap.nearx.okhttp3.Call;

public final class CallTagSource implements TagProvider {
    final Call call;

    CallTagSource(Call call) {
        this.call = call;
    }

    @Override
    public <T> T tag(Class<? extends T> cls) {
        return call.request().tag(cls);
    }
}
