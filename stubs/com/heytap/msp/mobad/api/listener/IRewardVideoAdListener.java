// Stand-in for the ad SDK (not rebuilt): the listener the game implements.
package com.heytap.msp.mobad.api.listener;

public interface IRewardVideoAdListener {
    void onAdSuccess();

    void onReward(Object... args);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onAdFailed(int error, String msg);

    void onAdFailed(String msg);

    void onAdClick(long playTime);

    void onVideoPlayClose(long playTime);

    void onVideoPlayError(String msg);

    void onLandingPageOpen();

    void onLandingPageClose();
}
