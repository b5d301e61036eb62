// Stand-in for the ad SDK (not rebuilt): a banner that fills at once; its view is a plain placeholder.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heytap.msp.mobad.api.listener.IBannerAdListener;

public class BannerAd {
    private final String posId;
    private final TextView view;
    private IBannerAdListener listener;

    public BannerAd(Activity activity, String posId) {
        this.posId = posId;
        view = new TextView(activity);
        view.setText("AD " + posId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0, 90, 160));
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150, Gravity.BOTTOM));
    }

    public void setAdListener(IBannerAdListener listener) {
        this.listener = listener;
    }

    public View getAdView() {
        return view;
    }

    public void loadAd() {
        System.out.println("[ad sdk] banner " + posId + " loaded and shown");
        listener.onAdReady();
        listener.onAdShow();
    }
}
