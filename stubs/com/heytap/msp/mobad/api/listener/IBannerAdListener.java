// Stand-in for the ad SDK (not rebuilt): the listener the game implements.
package com.heytap.msp.mobad.api.listener;

public interface IBannerAdListener {
    void onAdReady();

    void onAdShow();

    void onAdFailed(int error, String msg);

    void onAdFailed(String msg);

    void onAdClose();

    void onAdClick();
}
