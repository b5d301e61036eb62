// Stand-in for the ad SDK (not rebuilt): a rewarded video that fills at once and plays to the end,
// or reports no fill while a test has set fill to false.
package com.heytap.msp.mobad.api.ad;

import android.content.Context;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

public class RewardVideoAd {
    public static volatile boolean fill = true;
    private final String posId;
    private final IRewardVideoAdListener listener;
    private boolean ready;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        if (!fill) {
            System.out.println("[ad sdk] reward video " + posId + " no fill");
            listener.onAdFailed(-1, "no fill");
            return;
        }
        ready = true;
        System.out.println("[ad sdk] reward video " + posId + " loaded (timeout " + params.fetchTimeout + " ms)");
        listener.onAdSuccess();
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        System.out.println("[ad sdk] reward video " + posId + " played to the end");
        listener.onVideoPlayStart();
        listener.onVideoPlayComplete();
        listener.onReward();
        listener.onVideoPlayClose(0L);
    }
}
