/*
 * Connects a Cocos2d-x JavaScript game to the HeyTap mobile ads SDK and the game center SDK
 * through static state. The instance method init must run first: it stores the activity, starts
 * MobAdManager, then builds the banner and interstitial ads. The static entry points that follow
 * all dereference that activity and those ad objects. Interstitials display themselves as soon as
 * a load finishes, so requesting one only means loading it. Rewarded videos are rebuilt on each
 * request, and a granted reward is reported back to JavaScript on the GL thread.
 */
package org.cocos2dx.javascript;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.BannerAd;
import com.heytap.msp.mobad.api.ad.InterstitialAd;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IBannerAdListener;
import com.heytap.msp.mobad.api.listener.IInterstitialAdListener;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;
import com.nearme.game.sdk.GameCenterSDK;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class Admob{

    /**
     * Shared by every static method here and set only by init, so calling any of them before init
     * fails on a null activity.
     */
    public static AppActivity activity;
    public static RewardVideoAd mRewardVideoAd;
    public static BannerAd mBannerAd;  // 展示的是横幅广告
    public static InterstitialAd mInterstitialAd;  // 插屏广告
    /**
     * Holds the type passed to the latest showRewardedVideo call and is read when the reward
     * arrives, so a second request made before the first reward overwrites the value that reward
     * reports.
     */
    public static String rewardType = "onAdmodReward";

    public void init(AppActivity activity){
        // Writes the static field through the instance; initAds below depends on it already being
        // set.
        this.activity = activity;

        InitParams initParams = new InitParams.Builder()
            .setDebug(false)
            .build();
        MobAdManager.getInstance().init(this.activity, "30682915", initParams);

        // Runs after MobAdManager.init so the ads are created only once the SDK has been
        // initialised.
        this.initAds();
    }

    public void initAds(){
        this.initBannerAd();
        this.initIntersAd();
    }

    public static void initBannerAd() {
        // 横幅广告

        //直接调用获取顶层试图接口，或者把view直接加入到自己的view里面
        System.out.println("开始创建悬浮...");
        
        View decorView = activity.getWindow().getDecorView();
        // The window's content frame holds the game view, so the banner added here is layered over
        // the game rather than placed beside it.
        FrameLayout rootContent = (FrameLayout) decorView.findViewById(android.R.id.content);

        mBannerAd = new BannerAd(activity, "418017");
        mBannerAd.setAdListener(new IBannerAdListener() {
            @Override
            public void onAdReady() {
                System.out.println("悬浮广告已就绪...");
            }

            @Override
            public void onAdShow() {
                System.out.println("悬浮广告展示成功...");
            }

            @Override
            public void onAdFailed(int error, String msg) {
                String errMsg2 = msg == null ? "" : msg;

                System.out.println("悬浮广告错误:errMsg2="+errMsg2);
            }

            @Override
            public void onAdFailed(String msg) {
                String errMsg1 = msg == null ? "" : msg;
                System.out.println("悬浮广告错误:errMsg1="+errMsg1);
            }

            @Override
            public void onAdClose() {
                System.out.println("悬浮广告已关闭...");
            }

            @Override
            public void onAdClick() {
                System.out.println("悬浮广告已点击...");
            }
        });

        View bannerView = mBannerAd.getAdView();
        // If the SDK returns no view, the banner is still loaded but never attached, so nothing
        // appears on screen.
        if (bannerView != null) {
            rootContent.addView(bannerView);
        }

        // Loading starts only after the view is attached, so a ready ad can display in place.
        mBannerAd.loadAd();
    }

    public static void initIntersAd(){
        // 插屏广告
        mInterstitialAd = new InterstitialAd(activity, "418018");
        mInterstitialAd.setAdListener(new IInterstitialAdListener() {

            @Override
            public void onAdReady() {
                System.out.println("开始展示插屏广告...");
                // Showing inside onAdReady makes every completed load display at once; this is why
                // showInterstitial only calls loadAd.
                mInterstitialAd.showAd();
            }

            @Override
            public void onAdShow() {
                System.out.println("插屏广告已展示...");
            }

            @Override
            public void onAdFailed(int error, String msg) {
                String errMsg2 = msg == null ? "" : msg;

                System.out.println("插屏广告错误:errMsg2="+errMsg2);
            }

            @Override
            public void onAdFailed(String msg) {
                String errMsg1 = msg == null ? "" : msg;
                System.out.println("插屏广告错误:errMsg1="+errMsg1);
            }

            @Override
            public void onAdClose() {
                System.out.println("插屏广告已关闭...");
            }

            @Override
            public void onAdClick() {
                System.out.println("插屏广告已点击...");
            }
        });
    }

    public static void onMore(String type){
        // The game center call is posted to the UI thread; only java.lang.Error is caught and
        // ignored, so Exceptions still propagate.
        activity.runOnUiThread(new Runnable(){
            public void run(){
                try{
                    GameCenterSDK.getInstance().jumpLeisureSubject();
                }catch(Error e){

                }
            }
        });
    }

    public static void showInterstitial(String type){
        System.out.println("开始加载插屏广告...");
        // Reuses the single interstitial created in initIntersAd; the listener shows it once it is
        // ready.
        mInterstitialAd.loadAd();
    }

    public static void showRewardedVideo(String type){
        rewardType = type;
        System.out.println("请求展示视频广告："+type);

        // Each request replaces the field with a new ad, and the listener reads the field at
        // callback time, so callbacks act on whichever ad object is current.
        mRewardVideoAd = new RewardVideoAd(activity, "418020", new IRewardVideoAdListener() {

                @Override
                public void onAdSuccess() {
                    // When the ad is not ready nothing plays, yet the success message is still
                    // logged.
                    if (mRewardVideoAd.isReady()) {
                        mRewardVideoAd.showAd();  // 需要在onAdSuccess()之后调用，开始播放广告
                        System.out.println("播放视频广告.");
                    }
                    System.out.println("请求视频广告成功.");
                }

                @Override
                public void onReward(Object... args) {
                    System.out.println("给用户发放奖励.");
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the GL thread, where the JavaScript engine lives; with type
                            // "coin" this evaluates window.videoBack('coin');
                            Cocos2dxJavascriptJavaBridge.evalString("window.videoBack('"+rewardType+"');");
                        }
                    });
                }

                @Override
                public void onVideoPlayStart() {
                    System.out.println("视频开始播放.");
                }

                @Override
                public void onVideoPlayComplete() {
                    System.out.println("视频广告播放完成.");
                }

                @Override
                public void onAdFailed(int error, String msg) {
                    // All three failure callbacks show this same long toast, so the player sees
                    // one message whatever the cause.
                    Toast.makeText(activity, "广告资源不足，请稍后再试！", Toast.LENGTH_LONG).show();
                    System.out.println("请求视频广告失败. msg="+msg);
                }

                @Override
                public void onAdFailed(String msg) {
                    Toast.makeText(activity, "广告资源不足，请稍后再试！", Toast.LENGTH_LONG).show();
                    System.out.println("请求视频广告失败. msg="+msg);
                }

                @Override
                public void onAdClick(long playTime) {
                    System.out.println("视频广告被点击，当前播放进度 = " + playTime + " 秒");
                }

                @Override
                public void onVideoPlayClose(long playTime) {
                    System.out.println("视频广告被关闭，当前播放进度 = " + playTime + " 秒");
                }

                @Override
                public void onVideoPlayError(String msg) {
                    Toast.makeText(activity, "广告资源不足，请稍后再试！", Toast.LENGTH_LONG).show();
                    System.out.println("视频播放错误，错误信息=" + msg);
                }

                @Override
                public void onLandingPageOpen() {
                    System.out.println("视频广告落地页打开.");
                }

                @Override
                public void onLandingPageClose() {
                    System.out.println("视频广告落地页关闭.");
                }
            });

        RewardVideoAdParams videoParams = new RewardVideoAdParams.Builder().setFetchTimeout(3000L).build();
        // Loading is asynchronous; playback begins only from onAdSuccess.
        mRewardVideoAd.loadAd(videoParams);

        System.out.println("请求加载视频广告.");
    }

}
