/*
 * Passes cloud config errors on to the ComponentLogger registered in the center. It looks that
 * logger up on each call, so one registered later is picked up, and errors are dropped while none
 * is registered.
 */
package app.httpdns;

import app.cloudconfig.adapter.api.ErrorLogger;
import app.common.Components.ComponentLogger;

import com.heytap.nearx.taphttp.core.HeyCenter;

//组件错误日志记录器
public final class ComponentErrorLogger implements ErrorLogger {
    final HeyCenter center;

    ComponentErrorLogger(HeyCenter center) {
        this.center = center;
    }

    @Override
    public void onError(String msg, Throwable throwable) {
        ComponentLogger componentLogger = center.getComponent(ComponentLogger.class);
        if (componentLogger != null) {
            componentLogger.log(msg, throwable);
        }
    }
}
