/*
 * Checks a server for newer versions of named configuration items, then downloads, stores or
 * removes them and reports each outcome to a ConfigStateListener. requestUpdate is the entry
 * point: it builds one request item per non-empty key, using the local version from dirConfig, and
 * runs checkUpdate on the Scheduler. checkUpdate marks the codes as in flight, sends the request
 * and validates the response. It then passes the returned items to processItems, which compares
 * versions and calls downloadItem for each newer one. pendingConfigCodes, guarded by pendingLock,
 * holds codes whose download has started until onDownloadFinished drops them; downloadStatuses
 * collects failure markers during one pass, which decide the status checkUpdate writes to
 * dirConfig.
 */
package app.cloudconfig.update;

import android.content.Context;

import app.cloudconfig.adapter.DeviceInfo;
import app.cloudconfig.adapter.api.AreaHost;
import app.cloudconfig.adapter.api.ConfigStateListener;
import app.cloudconfig.adapter.api.ErrorLogger;
import app.cloudconfig.retry.RetryPolicy;
import app.cloudconfig.core.adapter.log.ConfigLogger;
import rx.core.Scheduler;
import config.cache.ConfigDecompressor;
import config.cache.ConfigDownloader;
import config.cache.ConfigFileResolver;
import config.cache.ConfigRequest;
import app.cloudconfig.net.RequestExecutor;
import app.common.Logger;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse;
import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import okio.ByteString;

import org.jetbrains.annotations.NotNull;

public final class UpdateChecker {
    private final CacheDirConfig dirConfig;
    private final Logger logger;
    private final ConfigStateListener stateListener;
    private final RequestExecutor httpClient;
    private final AreaHost areaHost;
    private final RetryPolicy retryPolicy;
    private final UpdateRequester checkUpdateRequest;
    private final String signatureKey;
    private final CloudConfigSource logic;
    /**
     * Codes added in processItems just before their download and removed in onDownloadFinished;
     * read and written only while holding pendingLock.
     */
    private final List<String> pendingConfigCodes;
    /**
     * Zero-length array used only as the monitor for pendingConfigCodes.
     */
    private final byte[] pendingLock;
    /**
     * Codes whose update check is in flight. checkUpdate adds them while holding a lock on this
     * set and removes them when the response arrives or on an exception, so overlapping calls do
     * not request the same code twice.
     */
    private final CopyOnWriteArraySet<String> requestingConfigCodes;
    /**
     * Markers added by downloadItem on failure: 1 when a wifi-only item could not be fetched, 0
     * when the network type was UNKNOWN. Cleared before each processItems pass; checkUpdate then
     * writes status 1 if any 1 is present, otherwise 0.
     */
    private final List<Integer> downloadStatuses;

    public UpdateChecker(@NotNull CacheDirConfig dirConfig, @NotNull Logger logger, @NotNull ConfigStateListener stateListener, @NotNull RequestExecutor httpClient, @NotNull AreaHost areaHost, @NotNull RetryPolicy retryPolicy, @NotNull UpdateRequester checkUpdateRequest, @NotNull String signatureKey, @NotNull CloudConfigSource logic) {
        this.dirConfig = dirConfig;
        this.logger = logger;
        this.stateListener = stateListener;
        this.httpClient = httpClient;
        this.areaHost = areaHost;
        this.retryPolicy = retryPolicy;
        this.checkUpdateRequest = checkUpdateRequest;
        this.signatureKey = signatureKey;
        this.logic = logic;
        this.pendingConfigCodes = new ArrayList<>();
        this.pendingLock = new byte[0];
        this.requestingConfigCodes = new CopyOnWriteArraySet<>();
        this.downloadStatuses = new CopyOnWriteArrayList<>();
    }

    /**
     * A configId that is not pending is ignored; type and version are not read here.
     */
    public final void onDownloadFinished(@NotNull String configId, int type, int version) {
        synchronized (this.pendingLock) {
            if (this.pendingConfigCodes.contains(configId)) {
                this.pendingConfigCodes.remove(configId);
            }
        }
    }

    /**
     * Local version of a code as kept by dirConfig; it is sent as the current version in
     * requestUpdate and compared with the server version in processItems.
     */
    private final int getLocalVersion(@NotNull String configCode) {
        return this.dirConfig.configVersion(configCode);
    }

    /**
     * Reports error -5 for an item that needs no download: its server version equals the local
     * one, or is lower for a type other than 3. A missing type or code throws
     * NullPointerException, which checkUpdate's catch handles.
     */
    private final void reportItemExists(UpdateConfigItem item) {
        Integer type = item.getType();
        if (type == null) {
            Intrinsics.throwNpe();
        }

        String configCode = item.getConfig_code();
        if (configCode == null) {
            Intrinsics.throwNpe();
        }

        this.stateListener.onConfigLoadFailed(type, configCode, -5, new IllegalArgumentException("配置项已存在。"));
    }

    /**
     * Reports error -8 with a message holding the code and the given version. Used for type 3
     * items whose server version is below the local one, for type 3 items marked -1, and for other
     * -1 items that have no local file.
     */
    private final void reportRemovedConfig(UpdateConfigItem item, int version) {
        StringBuilder builder = new StringBuilder().append("后台已删除停用配置，配置项code [");
        String configCode = item.getConfig_code();
        if (configCode == null) {
            Intrinsics.throwNpe();
        }

        String message = builder.append(configCode).append("]，配置项Version [").append(version).append("]，请检查对应配置项是否正确！！").toString();
        Integer type = item.getType();
        if (type == null) {
            Intrinsics.throwNpe();
        }

        String reportCode = item.getConfig_code();
        if (reportCode == null) {
            Intrinsics.throwNpe();
        }

        this.stateListener.onConfigLoadFailed(type, reportCode, -8, new IllegalArgumentException(message));
    }

    /**
     * Debug log under the given tag; the two trailing Logger arguments keep their defaults.
     */
    private final void log(@NotNull Object message, String tag) {
        Logger.debug$default(this.logger, tag, String.valueOf(message), null, null, 12, null);
    }

    /**
     * Warns under the "DataSource" tag and reports error -2. A missing type is reported as 0,
     * while a missing code throws NullPointerException.
     */
    private final void reportInvalidConfig(String configCode, Integer type) {
        String message = "非法的产品id 或 配置项code [" + configCode + "]，请检查配置后台对应配置项是否正确！！";
        Logger.warn$default(this.logger, "DataSource", message, null, null, 12, null);
        int typeValue = type != null ? type : 0;
        if (configCode == null) {
            Intrinsics.throwNpe();
        }

        this.stateListener.onConfigLoadFailed(typeValue, configCode, -2, new IllegalArgumentException(message));
    }

    /**
     * Stores the current time as the last check time in retryPolicy, then reports error -101 with
     * type 0 for every requested item. Used both for a non-200 response and for an empty item
     * list.
     */
    private final void reportCheckFailure(List<CheckUpdateConfigItem> requestItems) {
        this.retryPolicy.recordCheckTime(String.valueOf(System.currentTimeMillis()));
        Iterator<CheckUpdateConfigItem> iterator = requestItems.iterator();

        while (iterator.hasNext()) {
            CheckUpdateConfigItem item = iterator.next();
            String configCode = item.getConfig_code();
            if (configCode == null) {
                Intrinsics.throwNpe();
            }

            this.stateListener.onConfigLoadFailed(0, configCode, -101, new IllegalStateException("配置项 ：" + item.getConfig_code() + " 请求检查更新出错....."));
        }
    }

    /**
     * Downloads one item and stores it by type: 2 and 3 go through ConfigFileResolver, 1 goes
     * through ConfigDecompressor, and any other type is only logged. Success is read from
     * downloadLogger, the task logger created by logic, which the download and storage steps
     * update. Returns true only if no exception was thrown and that logger reports success. Every
     * attempt that reaches the try block records the logger's event map, if there is one.
     */
    private final boolean downloadItem(Context context, UpdateConfigItem item) {
        // Read before downloading to enforce the wifi-only rule; the finally block reads it again
        // for its markers.
        String networkType = DeviceInfo.instance.getNetworkType(context);
        ConfigLogger downloadLogger = this.logic.createUpdateTask(item);
        String tag = "Down[" + item.getConfig_code() + ']';
        Integer downloadUnderWifi = item.getDownload_under_wifi();
        this.log(new StringBuilder().append("检查网络状态: 当前为「")
                .append(downloadUnderWifi == null || downloadUnderWifi != 1 ? "有网络均可下载" : "仅Wifi下载")
                .append('」').toString(), tag);
        Integer wifiOnly = item.getDownload_under_wifi();
        if (wifiOnly != null && wifiOnly == 1) {
            // wifi-only items are not downloaded while the device is off WIFI
            wifiOnly = item.getDownload_under_wifi();
            // The error code -12 is set on the task logger and reported to the listener, and
            // marker 1 is added so checkUpdate can choose status 1. This return comes before the
            // try block, so no event map is recorded for it.
            if (wifiOnly == null || wifiOnly != 1 || !Intrinsics.areEqual(networkType, "WIFI")) {
                this.downloadStatuses.add(1);
                downloadLogger.setErrorCode(-12);
                Integer type = item.getType();
                if (type == null) {
                    Intrinsics.throwNpe();
                }

                String configCode = item.getConfig_code();
                if (configCode == null) {
                    Intrinsics.throwNpe();
                }

                int errorCode = downloadLogger.getErrorCode();
                String message = "当前设备网络类型 [" + networkType + "] 与下载配置项：" + item.getConfig_code() + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...";
                this.stateListener.onConfigLoadFailed(type, configCode, errorCode, new IllegalStateException(message));
                return false;
            }
        }

        boolean failed = false;
        boolean succeeded = false;
        try {
            // The downloader receives the cache config, HTTP client, task logger, item, signature
            // key and retryPolicy.nextDelay() cast to int.
            ConfigRequest result = new ConfigDownloader(this.dirConfig, this.httpClient, downloadLogger, item, this.signatureKey, (int) this.retryPolicy.nextDelay()).getResult();
            if (result.isSuccess()) {
                ConfigItem configInfo = result.getConfigItem();
                this.log(new StringBuilder().append("配置项 [").append(configInfo != null ? configInfo.getConfigId() : null)
                        .append("]下载校验成功，文件目录为: ").append(result.getPath()).toString(), tag);
                // The storage step is chosen by type only after a verified download. Example: type
                // 1 is unpacked into the database by ConfigDecompressor.
                Integer type = item.getType();
                if (type != null && type == 2) {
                    configInfo = result.getConfigItem();
                    this.log(new StringBuilder().append("解压配置项[").append(configInfo != null ? configInfo.getConfigId() : null)
                            .append("] 并存放至文件目录").toString(), tag);
                    new ConfigFileResolver(this.dirConfig, result, downloadLogger).getCachedPath();
                } else if (type != null && type == 1) {
                    configInfo = result.getConfigItem();
                    this.log(new StringBuilder().append("解压配置项[").append(configInfo != null ? configInfo.getConfigId() : null)
                            .append("] 并存放至 数据库").toString(), tag);
                    new ConfigDecompressor(this.dirConfig, result, downloadLogger).getResult();
                } else if (type != null && type == 3) {
                    configInfo = result.getConfigItem();
                    this.log(new StringBuilder().append("解压配置项[").append(configInfo != null ? configInfo.getConfigId() : null)
                            .append("] 存放至插件包目录").toString(), tag);
                    new ConfigFileResolver(this.dirConfig, result, downloadLogger).getCachedPath();
                } else {
                    configInfo = result.getConfigItem();
                    this.log(new StringBuilder().append("未知的配置项").append(configInfo != null ? configInfo.getConfigId() : null)
                            .append("]，解压失败").toString(), tag);
                }
            } else {
                ConfigItem configInfo = result.getConfigItem();
                this.log(new StringBuilder().append("配置项 [").append(configInfo != null ? configInfo.getConfigId() : null)
                        .append("] 下载失败...").toString(), tag);
            }
        } catch (Throwable e) {
            failed = true;
            downloadLogger.onError(e);
        } finally {
            // Runs for success, failure and exceptions alike. On failure it reports the logger's
            // error code and message, then rereads the network type to add markers: 0 for UNKNOWN,
            // and 1 for a wifi-only item that failed while on WIFI. A failure on any other network
            // adds no marker, which leads to status 0.
            succeeded = downloadLogger.isSuccess();
            if (!succeeded) {
                Integer type = item.getType();
                if (type == null) {
                    Intrinsics.throwNpe();
                }

                String configCode = item.getConfig_code();
                if (configCode == null) {
                    Intrinsics.throwNpe();
                }

                int errorCode = downloadLogger.getErrorCode();
                String message = "下载失败异常配置项：" + item.getConfig_code() + ", 错误信息 ：message-> " + downloadLogger.getErrorMessage();
                this.stateListener.onConfigLoadFailed(type, configCode, errorCode, new IllegalStateException(message));
                String currentNetwork = DeviceInfo.instance.getNetworkType(context);
                StringBuilder builder = new StringBuilder().append("cloudConfig:[");
                String logCode = item.getConfig_code();
                if (logCode == null) {
                    Intrinsics.throwNpe();
                }

                this.log(builder.append(logCode).append("].... 下载失败了,当前网络状态：").append(currentNetwork).toString(), tag);
                if (Intrinsics.areEqual(currentNetwork, "UNKNOWN")) {
                    this.downloadStatuses.add(0);
                }

                if (Intrinsics.areEqual(currentNetwork, "WIFI")) {
                    Integer wifiFlag = item.getDownload_under_wifi();
                    if (wifiFlag != null && wifiFlag == 1) {
                        this.downloadStatuses.add(1);
                    }
                }
            }

            // Recorded under event ids "10010" and "10011" whether the download succeeded or not.
            Map<String, String> eventMap = downloadLogger.toEventMap(context);
            if (eventMap != null) {
                this.logic.recordEvent(context, "10010", "10011", eventMap);
            }
        }

        // Example: if the logger reports success but an exception was caught earlier, this returns
        // false.
        return !failed && succeeded;
    }

    /**
     * Builds the list of codes in the response and reports error -11 with type 0 for the first
     * requested code missing from it, then returns false. A missing or empty item list passes.
     * Response codes that were not requested are not checked. Example: request [a, b] and response
     * [a] reports b and returns false.
     */
    private final boolean validateResponse(List<CheckUpdateConfigItem> requestItems, CheckUpdateConfigResponse response) {
        List<String> configCodeList = new ArrayList<>();
        Collection<UpdateConfigItem> itemList = response.getItem_list();
        if (itemList != null && !itemList.isEmpty()) {
            Iterator<UpdateConfigItem> iterator = response.getItem_list().iterator();

            while (iterator.hasNext()) {
                String configCode = iterator.next().getConfig_code();
                if (configCode == null) {
                    Intrinsics.throwNpe();
                }

                configCodeList.add(configCode);
            }

            for (CheckUpdateConfigItem item : requestItems) {
                if (!CollectionsKt.contains(configCodeList, item.getConfig_code())) {
                    String configCode = item.getConfig_code();
                    if (configCode == null) {
                        Intrinsics.throwNpe();
                    }

                    String message = "response config_code:" + configCodeList + " no match request config_code:" + item.getConfig_code() + ", response data:" + response.getItem_list();
                    this.stateListener.onConfigLoadFailed(0, configCode, -11, new IllegalStateException(message));
                    return false;
                }
            }
        }

        return true;
    }

    private final void checkUpdate(Context context, List<CheckUpdateConfigItem> requestItems) {
        // Starts empty so the catch block releases no codes if an exception is thrown before the
        // filtering below.
        List<CheckUpdateConfigItem> pendingItems = CollectionsKt.emptyList();
        try {
            synchronized (this.requestingConfigCodes) {
                // config codes that are already being checked are skipped
                pendingItems = new ArrayList<>();
                for (CheckUpdateConfigItem item : requestItems) {
                    if (!this.requestingConfigCodes.contains(item.getConfig_code())) {
                        pendingItems.add(item);
                    }
                }

                // When every code is already in flight, nothing is sent and no listener is called.
                if (pendingItems.isEmpty()) {
                    return;
                }

                // Each code is announced through onConfigVersionChecking (a null code as the text
                // "null") and added to the in-flight set before the lock is released, so a
                // concurrent call filters it out.
                Collection<String> checkingCodes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pendingItems, 10));
                for (CheckUpdateConfigItem item : pendingItems) {
                    String configCode = item.getConfig_code();
                    this.stateListener.onConfigVersionChecking(String.valueOf(configCode));
                    checkingCodes.add(configCode);
                }

                this.requestingConfigCodes.addAll(checkingCodes);
            }

            this.log("will checking " + pendingItems, "Request");
            // The network call runs outside the lock. The host comes from areaHost and the product
            // version from dirConfig.
            CheckUpdateConfigResponse response = this.checkUpdateRequest.checkUpdate(this.areaHost.getHost(), pendingItems, this.dirConfig.productVersion());
            Collection<String> requestedCodes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pendingItems, 10));
            for (CheckUpdateConfigItem item : pendingItems) {
                requestedCodes.add(item.getConfig_code());
            }

            // Codes are released as soon as a response arrives and before validation, so a later
            // call may check them again while this one is still downloading.
            this.requestingConfigCodes.removeAll(requestedCodes);
            // On a failed validation nothing else happens: no status, max version or check time is
            // written.
            if (this.validateResponse(pendingItems, response)) {
                Integer errorCode = response.getError_code();
                // A missing error code is treated like any code other than 200.
                if (errorCode == null || errorCode != 200) {
                    this.log("request failed, errorCode is " + response.getError_code() + ". please check network , request params or server response", "Request");
                    this.reportCheckFailure(pendingItems);
                    return;
                }

                Collection<UpdateConfigItem> itemList = response.getItem_list();
                if (itemList != null && !itemList.isEmpty()) {
                    if (response.getProduct_max_version() != null) {
                        Integer maxVersion = response.getProduct_max_version();
                        if (maxVersion == null) {
                            Intrinsics.throwNpe();
                        }

                        // Only a positive product max version leads to processing. If every
                        // download succeeds, the max version is stored, status is set to -1 and
                        // the retry policy is reset.
                        if (maxVersion > 0) {
                            this.downloadStatuses.clear();
                            if (this.processItems(context, response.getItem_list())) {
                                Integer newMaxVersion = response.getProduct_max_version();
                                if (newMaxVersion == null) {
                                    Intrinsics.throwNpe();
                                }

                                this.dirConfig.setMaxVersion(newMaxVersion);
                                this.dirConfig.setStatus(-1);
                                this.retryPolicy.reset();
                            } else {
                                // Any wifi-only marker gives status 1; any other failed pass gives
                                // status 0.
                                if (this.downloadStatuses.contains(1)) {
                                    this.dirConfig.setStatus(1);
                                } else {
                                    this.dirConfig.setStatus(0);
                                }

                                // The check time is recorded unless status is 1 and dirConfig
                                // reports ready. Example: a wifi-only item skipped off WIFI while
                                // the cache is ready records no time.
                                if (this.dirConfig.getStatus() != 1 || !this.dirConfig.isReady()) {
                                    this.retryPolicy.recordCheckTime(String.valueOf(System.currentTimeMillis()));
                                }
                            }

                            // Only this branch calls flush on dirConfig.
                            this.dirConfig.flush();
                            return;
                        }
                    }

                    // Reached when the list is not empty but the max version is missing or not
                    // positive. Only items with a version of 0 or below are reported, each as
                    // error -2; a missing version throws NullPointerException.
                    this.log("unavailable checkUpdate Request, maxVersion is 0", "Request");
                    List<UpdateConfigItem> invalidItems = new ArrayList<>();
                    for (UpdateConfigItem item : response.getItem_list()) {
                        Integer version = item.getVersion();
                        if (version == null) {
                            Intrinsics.throwNpe();
                        }

                        if (version <= 0) {
                            invalidItems.add(item);
                        }
                    }

                    for (UpdateConfigItem item : invalidItems) {
                        String configCode = item.getConfig_code();
                        if (configCode == null) {
                            Intrinsics.throwNpe();
                        }

                        this.reportInvalidConfig(configCode, item.getType());
                    }

                    return;
                }

                // With an empty list, every requested code gets -101 and the check time is
                // recorded. A positive max version is still stored, but flush is not called here.
                this.log("config update list is empty, need not to pull new configs", "Request");
                this.reportCheckFailure(pendingItems);
                Integer maxVersion = response.getProduct_max_version();
                if (maxVersion != null) {
                    int maxVersionValue = maxVersion;
                    if (maxVersionValue > 0) {
                        this.dirConfig.setMaxVersion(maxVersionValue);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends here, including the NullPointerExceptions thrown for missing
            // codes, types or versions. A null message is reported as an empty string. The codes
            // are released, so a later check sends them again.
            for (CheckUpdateConfigItem item : pendingItems) {
                this.requestingConfigCodes.remove(item.getConfig_code());
            }
            this.log("checkUpdateRequest failed, reason is " + e, "Request");
            ErrorLogger errorLogger = this.logic;
            String message = e.getMessage();
            errorLogger.onError(message == null ? "" : message, e);
        }
    }

    /**
     * Handles each item by comparing its server version with the local one. The result is the AND
     * of the downloadItem results, so items that are not downloaded do not affect it. The
     * non-short-circuit & makes every download run even after an earlier one fails.
     */
    private final boolean processItems(Context context, List<UpdateConfigItem> configs) {
        boolean isSucceed = true;
        Iterator<UpdateConfigItem> iterator = configs.iterator();

        while (iterator.hasNext()) {
            UpdateConfigItem config = iterator.next();
            Integer version = config.getVersion();
            // A missing version counts as 0 and takes the stopped-item branch.
            int newVersion = version != null ? version : 0;
            String configCode = config.getConfig_code();
            if (configCode == null) {
                Intrinsics.throwNpe();
            }

            int localVersion = this.getLocalVersion(configCode);
            // Example: local 4 and server 5 starts a download; local 5 and server 5 reports -5;
            // local 6 and server 5 reports -8 for type 3 and -5 for other types.
            if (newVersion > 0) {
                if (localVersion != newVersion) {
                    if (localVersion < newVersion) {
                        this.log("start download ConfigItem: " + config, "Down[" + config.getConfig_code() + ']');
                        Integer type = config.getType();
                        if (type == null) {
                            Intrinsics.throwNpe();
                        }

                        String downloadCode = config.getConfig_code();
                        if (downloadCode == null) {
                            Intrinsics.throwNpe();
                        }

                        // The listener hears of the new version before the code is marked pending
                        // and the download starts.
                        this.stateListener.onConfigNewVersion(type, downloadCode, newVersion);
                        synchronized (this.pendingLock) {
                            String pendingCode = config.getConfig_code();
                            if (pendingCode == null) {
                                Intrinsics.throwNpe();
                            }

                            this.pendingConfigCodes.add(pendingCode);
                        }

                        isSucceed = this.downloadItem(context, config) & isSucceed;
                        continue;
                    }

                    Integer type = config.getType();
                    if (type != null && type == 3) {
                        this.reportRemovedConfig(config, localVersion);
                        continue;
                    }
                }

                this.reportItemExists(config);
            } else if (newVersion == -1) {
                Integer type = config.getType();
                if (type != null && type == 3) {
                    this.reportRemovedConfig(config, localVersion);
                } else {
                    String removedCode = config.getConfig_code();
                    if (removedCode == null) {
                        Intrinsics.throwNpe();
                    }

                    int removedVersion = this.getLocalVersion(removedCode);
                    Integer removedType = config.getType();
                    if (removedType == null) {
                        Intrinsics.throwNpe();
                    }

                    // The path is resolved at the local version, because the server version here
                    // is -1.
                    String path = this.dirConfig.resolvePath(removedCode, removedVersion, removedType, "");
                    File file = new File(path);
                    if (file.exists()) {
                        Integer fileType = config.getType();
                        if (fileType == null) {
                            Intrinsics.throwNpe();
                        }

                        this.dirConfig.removeConfig(removedCode, fileType, file);
                        this.log("start delete local ConfigItem: " + file, "Clean");
                        Integer listenerType = config.getType();
                        if (listenerType == null) {
                            Intrinsics.throwNpe();
                        }

                        String listenerCode = config.getConfig_code();
                        if (listenerCode == null) {
                            Intrinsics.throwNpe();
                        }

                        this.stateListener.onConfigUpdated(listenerType, listenerCode, newVersion, file.getPath());
                    } else {
                        this.log("unavailable module was found " + removedCode, "Clean");
                        this.reportRemovedConfig(config, newVersion);
                    }
                }
            } else if (newVersion == -2) {
                String invalidCode = config.getConfig_code();
                if (invalidCode == null) {
                    Intrinsics.throwNpe();
                }

                this.reportInvalidConfig(invalidCode, config.getType());
            } else if (newVersion == 0) {
                StringBuilder builder = new StringBuilder().append("后台已停用配置，配置项code [");
                String stoppedCode = config.getConfig_code();
                if (stoppedCode == null) {
                    Intrinsics.throwNpe();
                }

                String message = builder.append(stoppedCode).append("]，请检查对应配置项是否正确！！").toString();
                Logger.warn$default(this.logger, "DataSource", message, null, null, 12, null);
                Integer type = config.getType();
                int typeValue = type != null ? type : 0;
                String reportCode = config.getConfig_code();
                if (reportCode == null) {
                    Intrinsics.throwNpe();
                }

                this.stateListener.onConfigLoadFailed(typeValue, reportCode, -3, new IllegalArgumentException(message));
            }
        }

        return isSucceed;
    }

    /**
     * Returns false without scheduling when areaHost has no host, after passing the current
     * network type to onNetworkChanged. Otherwise it schedules the check and returns true at once,
     * so true means scheduled, not updated. An empty keyList is still scheduled, and checkUpdate
     * then returns without a request.
     */
    public final boolean requestUpdate(@NotNull final Context context, @NotNull final List<String> keyList) {
        CharSequence host = this.areaHost.getHost();
        if (host == null || host.length() == 0) {
            this.stateListener.onNetworkChanged(DeviceInfo.instance.getNetworkType(context));
            return false;
        }

        Scheduler.companion.execute(new Runnable() {
            @Override
            public final void run() {
                // Null and empty keys are dropped before any local version is read.
                List<String> validKeys = new ArrayList<>();
                for (String key : keyList) {
                    if (key != null && key.length() != 0) {
                        validKeys.add(key);
                    }
                }

                List<CheckUpdateConfigItem> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(validKeys, 10));
                for (String configCode : validKeys) {
                    int localVersion = UpdateChecker.this.getLocalVersion(configCode);
                    // Each request item carries the code and its current local version from
                    // dirConfig.
                    items.add(new CheckUpdateConfigItem(configCode, Integer.valueOf(localVersion), ByteString.EMPTY));
                }

                UpdateChecker.this.checkUpdate(context, items);
            }
        });
        return true;
    }
}
