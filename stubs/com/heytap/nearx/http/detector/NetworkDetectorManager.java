// Stand-in for the network detector library (not rebuilt): holds what it is created with and
// detects nothing.
package com.heytap.nearx.http.detector;

import android.content.Context;

import app.cloudconfig.adapter.CloudConfig;

public final class NetworkDetectorManager {
    public final Context context;
    public final String productId;
    public final CloudConfig cloudConfig;

    public NetworkDetectorManager(Context context, String productId, CloudConfig cloudConfig) {
        this.context = context;
        this.productId = productId;
        this.cloudConfig = cloudConfig;
    }
}
