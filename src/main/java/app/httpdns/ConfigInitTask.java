/*
 * Runs one-time setup that ties optional features to a cloud config client built for the center.
 * It builds the client first. Then, each behind its own setting, it initialises IPv6 switching,
 * binds the trace settings store, registers network detection components, creates and binds the
 * retry processor, and starts exception collection. The steps run once in that order, so an
 * exception thrown out of one step ends run and skips every step after it.
 */
package app.httpdns;

import app.cloudconfig.adapter.CloudConfig;
import app.common.Logger;
import app.dns.IpConfigUpdater;

import com.heytap.nearx.http.detector.DetectListener;
import com.heytap.nearx.http.detector.NetworkDetectorManager;
import com.heytap.nearx.okhttp.extension.HeyConfig;
import com.heytap.nearx.okhttp.trace.TraceSettingStore;
import com.heytap.nearx.tap.NetworkDetectorFactory;
import com.heytap.nearx.tap.TraceSettingCache;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.TrackException;
import com.heytap.retry.RetryProcessor;

import kotlin.text.StringsKt;

//配置初始化线程任务
final class ConfigInitTask implements Runnable {
    final HeyConfig                                                    config;
    final HeyCenter                                                    center;
    final IpConfigUpdater                                              ipConfigUpdater;
    final Logger                                                       netLogger;

    ConfigInitTask(HeyConfig config, HeyCenter center, IpConfigUpdater ipConfigUpdater,
                   Logger netLogger) {
        this.config = config;
        this.center = center;
        this.ipConfigUpdater = ipConfigUpdater;
        this.netLogger = netLogger;
    }

    @Override
    public final void run() {
        // May be null. Each later step that needs the client checks for null only when that step
        // actually runs, so with those steps switched off a null client causes no error.
        CloudConfig cloudConfig = HeyCenterInitializer.INSTANCE.buildCloudClient(center, config);
        if (config.iPv6Config.getUseIpv6Switcher()) {
            IpConfigUpdater updater = ipConfigUpdater;
            if (cloudConfig == null) {
                // Thrown out of run, so trace, detection, retry and collector setup are skipped as
                // well.
                throw new NullPointerException();
            }
            updater.init(cloudConfig, center, config.cloudProductId);
        }
        if (config.appTraceConfig.isEnabled()) {
            // The store is looked up by product id in TraceSettingCache before it is bound to the
            // client.
            TraceSettingStore traceStore = TraceSettingCache.INSTANCE.getOrCreate(config.cloudProductId, netLogger);
            if (cloudConfig == null) {
                throw new NullPointerException();
            }
            traceStore.bind(cloudConfig);
        }
        if (config.enableNetDetect) {
            try {
                if (cloudConfig == null) {
                    // Unlike the other null checks, this one is caught below, so a missing client
                    // only skips detection and the later steps still run.
                    throw new NullPointerException();
                }
                NetworkDetectorManager detectorManager =
                        NetworkDetectorFactory.INSTANCE.createManager(config.context,
                                config.cloudProductId, cloudConfig);
                this.center.regComponent(NetworkDetectorManager.class, detectorManager);
                DetectListener tmpDetectListener = config.detectListener;
                // The listener is optional; the detector manager is registered even when no
                // listener was configured.
                if (tmpDetectListener != null) {
                    this.center.regComponent(DetectListener.class, tmpDetectListener);
                }
            } catch (Throwable throwable) {
                // 网络探测组件注册失败时直接忽略
            }
        }
        // A blank product id skips the retry processor, since it is created for that id.
        if (!StringsKt.isBlank(config.cloudProductId)) {
            // The processor is registered before it is bound, so if the client is null it stays
            // registered but unbound.
            RetryProcessor retryProcessor = new RetryProcessor(config.cloudProductId);
            this.center.regComponent(RetryProcessor.class, retryProcessor);
            if (cloudConfig == null) {
                throw new NullPointerException();
            }
            retryProcessor.bind(cloudConfig);
        }
        if (config.enableCollector) {
            // Needs no cloud client, but runs only if no earlier step threw out of run.
            TrackException.INSTANCE.initExceptionProcess(config.context, HttpStatHelper.APP_CODE);
        }
    }
}
