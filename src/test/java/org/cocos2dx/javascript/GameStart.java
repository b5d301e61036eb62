/*
 * Walks through the Admob calls the game's JS makes, in order: start the activity, show an
 * interstitial, show a rewarded video, then jump to more games. It prints what each step produced
 * instead of asserting it. The game.type property is only the argument passed to each call, with
 * onAdmodReward as the default.
 */
package org.cocos2dx.javascript;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game on its Android host (Robolectric) and makes the calls the game's JS makes:
 * mvn -q test -Dtest=GameStart [-Dgame.type=coins]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        String type = System.getProperty("game.type", "onAdmodReward");
        System.out.println("== launching AppActivity");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("== banner on screen: " + (Admob.mBannerAd.getAdView().getParent() != null));
        System.out.println("== JS: Admob.showInterstitial('" + type + "')");
        Admob.showInterstitial(type);
        System.out.println("== JS: Admob.showRewardedVideo('" + type + "')");
        Admob.showRewardedVideo(type);
        // poll waits up to 5 s for the reward script and prints null if none arrived.
        System.out.println("== the game received: " + Cocos2dxJavascriptJavaBridge.SCRIPTS.poll(5, TimeUnit.SECONDS));
        System.out.println("== JS: Admob.onMore('" + type + "')");
        Admob.onMore(type);
        // This is the latest toast from any step so far, or null if none was shown.
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("== toast shown: " + (toast == null ? "none" : toast));
        activity.finish();
    }
}
