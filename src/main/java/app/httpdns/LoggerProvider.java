/*
 * Supplies the lazy logger for ServerCallLogInterceptor. When invoked, it reads the interceptor's
 * center and returns that center's logger, or null when the center is null.
 */
package app.httpdns;

import app.common.Logger;

import com.heytap.nearx.taphttp.core.HeyCenter;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

//logger提供者
final class LoggerProvider extends Lambda<Logger> implements Function0<Logger> {
    final ServerCallLogInterceptor owner;

    LoggerProvider(ServerCallLogInterceptor owner) {
        super(0);
        this.owner = owner;
    }

    public final Logger resolveLogger() {
        Logger logger = null;
        HeyCenter center = this.owner.getCenter();
        if (center != null) {
            logger = center.getLogger();
        }
        return logger;
    }

    @Override
    public Logger invoke() {
        return this.resolveLogger();
    }

}
