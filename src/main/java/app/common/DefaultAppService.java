package app.common;

import android.content.Context;

import app.common.Components.AppService;
import app.net.util.IpUtils;

/**
 * The app service a client registers: tells IP literals from host names.
 */
public final class DefaultAppService implements AppService {
    private final Context context;
    private final Logger logger;

    public DefaultAppService(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public boolean verifyAsIpAddress(String host) {
        return IpUtils.isIpAddress(host);
    }
}
