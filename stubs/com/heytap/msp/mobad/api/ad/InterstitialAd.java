// Stand-in for the ad SDK (not rebuilt): an interstitial that fills at once and closes after showing.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;

public class InterstitialAd {
    private final String posId;
    private IInterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity, String posId) {
        this.posId = posId;
    }

    public void setAdListener(IInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        System.out.println("[ad sdk] interstitial " + posId + " loaded");
        ready = true;
        listener.onAdReady();
    }

    public void showAd() {
        if (!ready) {
            listener.onAdFailed(-1, "not loaded");
            return;
        }
        ready = false;
        System.out.println("[ad sdk] interstitial " + posId + " shown");
        listener.onAdShow();
        listener.onAdClose();
    }
}
