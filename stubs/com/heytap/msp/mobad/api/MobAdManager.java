// Stand-in for the ad SDK (not rebuilt): records the init call and prints it.
package com.heytap.msp.mobad.api;

import android.content.Context;

public final class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();
    private String appId;

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params) {
        this.appId = appId;
        System.out.println("[ad sdk] init appId=" + appId + " debug=" + params.debug);
    }

    /** The app id of the last init, or null before one. */
    public String getAppId() {
        return appId;
    }
}
