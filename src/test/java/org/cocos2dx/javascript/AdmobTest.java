/*
 * Starts AppActivity under Robolectric before each test, with System.out captured in a buffer. The
 * tests check the Admob entry points through what the ad and game center SDK classes expose:
 * printed lines, the banner view's place in the layout, scripts queued for the game, toasts and
 * the jump count. restore puts System.out back and sets the static RewardVideoAd.fill to true
 * again, so the no-fill test doesn't affect the others.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.nearme.game.sdk.GameCenterSDK;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;
    private AppActivity activity;

    @Before
    public void start() {
        original = System.out;
        // Autoflush is on so every println reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
        // The activity is built after the redirect, so output printed during start-up lands in
        // out.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void restore() {
        System.setOut(original);
        RewardVideoAd.fill = true;
    }

    @Test
    public void startInitsSdkAndShowsBanner() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The ad SDK must have been initialised with this app id during activity start.
        assertEquals("30682915", MobAdManager.getInstance().getAppId());
        // The banner's view must be a direct child of the activity's content frame.
        assertTrue(content.indexOfChild(Admob.mBannerAd.getAdView()) >= 0);
        assertTrue(out.toString().contains("悬浮广告展示成功..."));
        assertNotNull(Admob.mInterstitialAd);
    }

    @Test
    public void interstitialIsLoadedAndShown() {
        Admob.showInterstitial("level");
        assertTrue(out.toString().contains("插屏广告已展示..."));
    }

    @Test
    public void rewardReachesTheGameOnTheGlThread() throws Exception {
        // SCRIPTS is a static queue, so scripts left by earlier tests are cleared first.
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        Admob.showRewardedVideo("coins");
        // The script arrives on another thread; poll waits up to 5 s and returns null on timeout,
        // which fails the assert.
        assertEquals("window.videoBack('coins');", Cocos2dxJavascriptJavaBridge.SCRIPTS.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedRewardShowsToast() {
        Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
        // With fill off, the rewarded ad has nothing to show.
        RewardVideoAd.fill = false;
        Admob.showRewardedVideo("coins");
        assertEquals("广告资源不足，请稍后再试！", ShadowToast.getTextOfLatestToast());
        // On failure, no script is queued for the game.
        assertTrue(Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty());
    }

    @Test
    public void moreGamesJumpsToGameCenter() {
        // The jump count lives on a shared instance, so the check is relative to the value before
        // the call.
        int before = GameCenterSDK.getInstance().getJumps();
        Admob.onMore("more");
        assertEquals(before + 1, GameCenterSDK.getInstance().getJumps());
    }
}
