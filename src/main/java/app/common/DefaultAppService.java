package app.common;

import android.content.Context;

import app.common.Components.AppService;
import app.net.util.IpUtils;

/**
 * The app service a client registers: tells IP literals from host names.
 */
public final class DefaultAppService implements AppService {
    /**
     * Neither the context nor the logger is kept; the check needs only the host string.
     */
    public DefaultAppService(Context context, Logger logger) {
    }

    @Override
    public boolean verifyAsIpAddress(String host) {
        return IpUtils.isIpAddress(host);
    }
}
