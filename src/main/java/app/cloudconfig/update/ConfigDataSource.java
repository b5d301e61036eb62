/*
 * Acts as the data source behind cloud config updates and ties a cache directory, a controller and
 * a state manager together. Construction creates the cache directories and the state manager. The
 * network update checker is built lazily on first use from extensions registered with the
 * controller. initConfigs runs the startup order: register default ids, unpack bundled asset
 * configs, mark them as hard-coded, list the cached configs, then hand them to the caller's
 * callback. Later calls such as checkConfigUpdate, checkUpdateForKeys and onLoaded send update
 * requests and download results through the lazily built checker, and errors go to the controller.
 */
package app.cloudconfig.update;

import android.content.Context;

import app.common.Logger;
import app.cloudconfig.adapter.api.CloudConfigContract;
import app.cloudconfig.adapter.CloudParams;
import app.cloudconfig.adapter.ClientListener.ConfigStateManager;
import app.cloudconfig.adapter.api.AreaHost;
import app.cloudconfig.adapter.api.Source;
import app.cloudconfig.retry.RetryPolicy;
import app.cloudconfig.core.adapter.log.ConfigLogger;
import config.cache.ConfigDecompressor;
import config.cache.ConfigFileResolver;
import config.cache.ConfigRequest;
import config.cache.ConfigStreamReader;
import app.cloudconfig.net.RequestExecutor;

import com.heytap.env.TestEnv;
import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.ConfigTrace;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

/**
 * DESC： 配置数据源的代理
 */
public final class ConfigDataSource implements CloudConfigSource {

    /**
     * Creation entry point; its create method goes through the marker constructor to the private
     * one, which prepares the directories before anything else uses them.
     */
    public static final DataSourceFactory Companion = new DataSourceFactory(null);

    /**
     * Cache directory handler that is passed to the state manager, the asset readers and the
     * update checker, and is asked for stored versions and local configs.
     */
    private final CacheDirConfig dirConfig;

    private final CloudConfigContract controller;

    private final String productId;

    /**
     * Sampling value handed unchanged to every task logger built by createUpdateTask.
     */
    private final int sampleRatio;

    /**
     * Device and region conditions; region and area code go into each task logger, and the whole
     * object goes to the update requester.
     */
    private final CloudParams matchConditions;

    /**
     * Tracks per-config state and pending ids, and supplies the traces used while assets are read.
     */
    @NotNull
    private final ConfigStateManager taskManager;

    /**
     * Holds the UpdateChecker, which is built on the first getTaskHandler call rather than in the
     * constructor, so construction does not look up any network extension.
     */
    private final Lazy lazyTaskHandler;


    /**
     * Static accessors like this one let the inner helper classes reach private members of the
     * instance they belong to.
     */
    public static final ConfigTrace getTrace(ConfigDataSource dataSource, String configId) {
        return dataSource.get(configId);
    }

    /**
     * Returns the state manager's trace for the id; ConfigIdTrace calls this while asset streams
     * are read.
     */
    private final ConfigTrace get(String configId) {
        return taskManager.trace(configId);
    }

    public static final CloudConfigContract getController(ConfigDataSource dataSource) {
        return dataSource.controller;
    }

    public static final void logDebugFrom(ConfigDataSource dataSource, Object msg, String tag) {
        dataSource.logDebug(msg, tag);
    }

    /**
     * Writes msg.toString() at info level under the given tag through the controller's logger, so
     * any object with a useful toString can be passed.
     */
    private final void logDebug(@NotNull Object msg, String tag) {
        Logger.info$default(
                controller.getLogger(),
                tag,
                msg.toString(),
                null,
                null,
                12,
                null
        );
    }

    public static final CacheDirConfig getDirConfig(ConfigDataSource dataSource) {
        return dataSource.dirConfig;
    }

    /**
     * Reads each bundled asset, unpacks it into the cache directories by config type, and returns
     * the items that were read successfully. Each asset has its own try block, so a bad asset is
     * logged and reported to the controller while the rest are still processed.
     */
    private final List<ConfigItem> loadLocalConfigs(Context context, List<? extends Source> assetConfigs) {
        ArrayList result = new ArrayList();
        for (Source asset : assetConfigs) {
            try {
                // Parses the asset bytes, checks them with the signature key for the current mode,
                // and resolves traces by config id through ConfigIdTrace.
                ConfigRequest assetRequest = new ConfigStreamReader(dirConfig, new ByteArrayInputStream(asset.getBytes()), getSignatureKey(), new ConfigIdTrace(result)).getResult();
                // A failed read is only logged and skipped: it is not reported through
                // controller.onError and is not added to the result.
                if (!assetRequest.isSuccess()) {
                    StringBuilder sb = new StringBuilder();
                    ConfigItem failedItem = assetRequest.getConfigItem();
                    sb.append("Local ConfigItem[")
                            .append(failedItem != null ? failedItem.getConfigId() : null)
                            .append("] ,")
                            .append(assetRequest)
                            .append(" taskName:LocalSourceCloudTask checkFileFailed");
                    logDebug(sb.toString(), "Asset");

                    continue;
                }
                ConfigItem configItem = assetRequest.getConfigItem();
                if (configItem != null) {
                    // Type 1 is unpacked by ConfigDecompressor into the database dir, and types 2
                    // and 3 are resolved by ConfigFileResolver into the file and ZipFile dirs. Any
                    // other type is not unpacked but is still added to the result.
                    int i = configItem.getConfigType();
                    if (i == 1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        ConfigItem item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.getConfigId() : null);
                        sb.append("] and copy to database dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new ConfigDecompressor(dirConfig, assetRequest, null).getResult();
                    } else if (i == 2) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        ConfigItem item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.getConfigId() : null).append("] and copy to file dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new ConfigFileResolver(dirConfig, assetRequest, null).getCachedPath();
                    } else if (i == 3) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        ConfigItem item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.getConfigId() : null).append("] and copy to ZipFile dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new ConfigFileResolver(dirConfig, assetRequest, null).getCachedPath();
                    }
                    ConfigItem loadedItem = assetRequest.getConfigItem();
                    if (loadedItem != null) {
                        result.add(loadedItem);
                    } else {
                        // A missing item here throws a NullPointerException, which the catch below
                        // turns into a logged and reported error for this asset only.
                        Intrinsics.throwNpe();
                        throw null;
                    }
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (Exception th) {
                StringBuilder sb = new StringBuilder();
                sb.append("copy default assetConfigs failed: ").append(th);
                logDebug(sb.toString(), "Asset");
                String message = th.getMessage();
                // An exception without a message is reported with a fixed text instead, so onError
                // receives a non-null message in this path.
                if (message == null) {
                    message = "copy default assetConfigs failed: ";
                }
                controller.onError(message, th);
            }
        }
        return result;
    }

    /**
     * The first call runs TaskHandlerInitializer, and later calls return the same checker.
     */
    private final UpdateChecker getTaskHandler() {
        return (UpdateChecker) lazyTaskHandler.getValue();
    }

    public static final String getProductId(ConfigDataSource dataSource) {
        return dataSource.productId;
    }

    public static final CloudParams getMatchConditions(ConfigDataSource dataSource) {
        return dataSource.matchConditions;
    }


    /**
     * Lists the configs already stored in the cache dir. If the listing throws, the error is
     * reported to the controller with its message or an empty string and an empty list is
     * returned, so callers get a list rather than an exception.
     */
    private final List<ConfigItem> collectConfigs() {
        logDebug("start checkout local configFiles and do merge when duplicated.", "DataSource");
        List<ConfigItem> configItems;
        try {
            configItems = dirConfig.getLocalConfigs();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("checkUpdateRequest failed, reason is ").append(e);
            logDebug(sb.toString(), "Request");
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            controller.onError(message, e);
            configItems = new ArrayList<>();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("refresh local configs and newConfigList is ").append(configItems);
        logDebug(sb.toString(), "DataSource");
        return configItems;
    }

    private final String getSignatureKey() {
        // Debug mode reads the key from TestEnv; otherwise the fixed hex-encoded key embedded here
        // is used. Asset reading and the update checker both receive this value.
        return controller.isDebug() ? TestEnv.cloudConfigSignatureKey() : "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da";
    }

    public static final String getSignatureKeyFrom(ConfigDataSource dataSource) {
        return dataSource.getSignatureKey();
    }

    @Override
    public void onError(@NotNull String msg, @NotNull Throwable throwable) {
        // Passes errors straight to the controller, the same sink that asset loading and the local
        // listing use.
        controller.onError(msg, throwable);
    }

    /**
     * Load failures are only logged under the DataSource tag, and nothing is forwarded to the
     * controller.
     */
    public void onFailure(@NotNull Throwable error) {
        StringBuilder sb = new StringBuilder();
        sb.append("on config Data loaded failure: ").append(error);
        logDebug(sb.toString(), "DataSource");
    }

    @Override
    @NotNull
    public ConfigLogger createUpdateTask(@NotNull UpdateConfigItem configItem) {
        // Builds a task logger for one update item. config_code, type and version must all be
        // non-null, or a NullPointerException is thrown; for example, an item with a code and a
        // type but no version fails at the version check. The logger also gets the sample ratio,
        // product id, region, area code, controller, state manager and a TaskLogger that logs
        // under the TASK tag.
        ConfigLogger.Companion create = ConfigLogger.Companion;
        int sampleRatio = this.sampleRatio;
        String str = this.productId;
        String s = configItem.getConfig_code();
        if (s != null) {
            Integer type = configItem.getType();
            if (type != null) {
                int intValue = type.intValue();
                Integer version = configItem.getVersion();
                if (version != null) {
                    return create.create(sampleRatio, str, s, intValue, version.intValue(), this.matchConditions.getRegion(), this.matchConditions.getAreaCode(), this.controller, taskManager, new TaskLogger());
                }
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.throwNpe();
            throw null;
        }
        Intrinsics.throwNpe();
        throw null;
    }

    @Override
    public void recordEvent(@NotNull Context context, @NotNull String categoryId, @NotNull String eventId, @NotNull Map<String, String> map) {
        // Statistics events go to the controller unchanged.
        controller.recordEvent(context, categoryId, eventId, map);
    }

    @NotNull
    public final ConfigStateManager getTaskManager() {
        return this.taskManager;
    }

    public final void checkConfigUpdate(@NotNull Context context, @NotNull String configId, boolean requestNetwork) {

        // A config counts as present when the cache holds a version above zero or its trace is
        // marked hard-coded; for example, version 0 with a hard-coded asset needs no request. When
        // the config is present, this method does nothing.
        boolean hasLocalCopy = dirConfig.configVersion(configId) > 0 || taskManager.trace(configId).isHardCode();
        if (!hasLocalCopy) {
            // Without network use, the missing config is marked failed at once with code -4 and no
            // request is made; with network use, only this one id is requested.
            if (!requestNetwork) {
                taskManager.onConfigLoadFailed(0, configId, -4, new IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."));
            } else {
                getTaskHandler().requestUpdate(context, CollectionsKt.listOf(configId));
            }
        }
    }

    public final void initConfigs(@NotNull Context context, @NotNull List<? extends Source> localConfigs,
            @NotNull List<String> defaultConfigs,
            @NotNull Function2<? super List<ConfigItem>, ? super Function0<Unit>, Unit> callback) {
        // Order matters here: defaults are registered first, then assets are unpacked into the
        // cache dirs and marked hard-coded, and only then is the cache listed, so items unpacked
        // from assets can appear in that listing.
        taskManager.onConfigBuild(defaultConfigs);
        List<ConfigItem> localItems = loadLocalConfigs(context, localConfigs);
        taskManager.onHardCodeLoaded(localItems);
        List<ConfigItem> configItems = collectConfigs();
        // The callback gets the cached items and a notifier, and the items reach the state manager
        // through onCacheConfigLoaded only when the callback invokes that notifier.
        callback.invoke(configItems, new ConfigsLoadedNotifier(configItems, this, callback));
    }


    public void onLoaded(@NotNull ConfigItem listItem) {
        // Reports a finished download to the checker by id, type and version, which also builds
        // the checker if it is not built yet.
        getTaskHandler().onDownloadFinished(listItem.getConfigId(), listItem.getConfigType(), listItem.getVersion());
    }

    public static final class DataSourceFactory {

        private DataSourceFactory() {
        }

        /**
         * Marker constructor used for the Companion instance; it only calls the private one.
         */
        public /* synthetic */ DataSourceFactory(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final ConfigDataSource create(
                @NotNull CloudConfigContract controller,
                @NotNull String productId,
                int sampleRatio,
                @NotNull CacheDirConfig dirConfig,
                @NotNull CloudParams matchConditions) {
            // Delegates to the marker constructor, which runs the private constructor.
            return new ConfigDataSource(controller, productId, sampleRatio, dirConfig, matchConditions, null);
        }

    }

    public final void updateConfigState(@NotNull String configId, int type, int state) {
        // Forwards the values to the controller with the argument order changed to type, id,
        // state.
        controller.onConfigChecked(type, configId, state);
    }

    public final void registerConfigList(@NotNull List<String> list) {
        // Registers further config ids with the state manager, the same call that initConfigs
        // makes for its defaults.
        taskManager.onConfigBuild(list);
    }

    public final boolean checkUpdateForKeys(@NotNull Context context, @NotNull List<String> list) {
        // Joins the requested ids with the ids the state manager still has pending. For example,
        // [a, b] plus pending [b, c] gives [a, b, b, c], which distinct below reduces to [a, b,
        // c].
        Collection collection = CollectionsKt.plus(list, taskManager.getPendingConfigIds());
        // When nothing is requested and nothing is pending, no request is made and false is
        // returned.
        if ((collection != null && !collection.isEmpty() ? 0 : 1) != 0) {
            return false;
        }

        // Returns whatever the checker reports for the request; the checker is built here first if
        // needed.
        return getTaskHandler().requestUpdate(context, CollectionsKt.distinct(collection));
    }

    public final void failCheckingConfigs() {
        // Marks every pending id as failed with code -4, and logs a null entry instead of
        // reporting it.
        for (String configId : taskManager.getPendingConfigIds()) {
            if (configId != null) {
                taskManager.onConfigLoadFailed(0, configId, -4, new IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception State checkingList[] configId:").append(configId)
                        .append(" is null ");
                logDebug(sb.toString(), "DataSource");
            }
        }
    }


    /**
     * The directories are created before the state manager is built from dirConfig, and the
     * checker is only wrapped in a lazy holder here.
     */
    private ConfigDataSource(
            CloudConfigContract controller,
            String productId,
            int sampleRatio,
            CacheDirConfig dirConfig,
            CloudParams matchConditions) {
        this.controller = controller;
        this.productId = productId;
        this.sampleRatio = sampleRatio;
        this.dirConfig = dirConfig;
        this.matchConditions = matchConditions;
        dirConfig.initDirs();
        this.taskManager = new ConfigStateManager(this, dirConfig, controller.getLogger());
        this.lazyTaskHandler = LazyKt.lazy(new TaskHandlerInitializer());
    }

    public ConfigDataSource(
            CloudConfigContract controller,
            String productId,
            int sampleRatio,
            CacheDirConfig dirConfig,
            CloudParams matchConditions,
            DefaultConstructorMarker marker) {
        this(controller, productId, sampleRatio, dirConfig, matchConditions);
    }

    /**
     * Builds the UpdateChecker the first time the lazy holder is read.
     */
    private final class TaskHandlerInitializer extends Lambda<UpdateChecker> implements Function0<UpdateChecker> {

        TaskHandlerInitializer() {
            super(0);
        }

        /**
         * RequestExecutor, AreaHost and RetryPolicy must all be registered with the
         * controller. If any is missing, creation ends without a checker.
         */
        @NotNull
        public final UpdateChecker createChecker() {

            // The required extensions are looked up in turn. If RequestExecutor, AreaHost or
            // RetryPolicy is not registered, a NullPointerException is thrown out of the
            // getTaskHandler call that triggered creation.
            Object obj = getController(ConfigDataSource.this).getExtension(RequestExecutor.class);
            if (obj != null) {
                RequestExecutor client = (RequestExecutor) obj;
                CacheDirConfig cacheDir = ConfigDataSource.getDirConfig(ConfigDataSource.this);
                Logger logger = ConfigDataSource.getController(ConfigDataSource.this).getLogger();

                Object factoryObj = getController(ConfigDataSource.this).getExtension(AreaHost.class);
                if (factoryObj != null) {
                    AreaHost factory = (AreaHost) factoryObj;

                    Object tracerObj = getController(ConfigDataSource.this).getExtension(RetryPolicy.class);
                    if (tracerObj != null) {

                        Logger requestLogger = getController(ConfigDataSource.this).getLogger();
                        String productId = ConfigDataSource.getProductId(ConfigDataSource.this);
                        CloudParams matchConditions = ConfigDataSource.getMatchConditions(ConfigDataSource.this);
                        // The requester uses the same executor as the checker and carries the
                        // product id and match conditions into every check request.
                        UpdateRequester requester = new UpdateRequester(client, requestLogger, productId, matchConditions);
                        String signatureKey = ConfigDataSource.getSignatureKeyFrom(ConfigDataSource.this);
                        // The checker gets the same state manager object as this data source, so
                        // state it changes is seen by the methods above.
                        return new UpdateChecker(cacheDir, logger, taskManager, client, factory, (RetryPolicy) tracerObj, requester, signatureKey, ConfigDataSource.this);
                    }
                    Intrinsics.throwNpe();
                    throw null;
                }
                Intrinsics.throwNpe();
                throw null;
            }
            Intrinsics.throwNpe();
            throw null;
        }

        @Override
        public UpdateChecker invoke() {
            return createChecker();
        }
    }

    /**
     * Adapts getTrace into a function from config id to trace, which ConfigStreamReader uses while
     * reading assets.
     */
    private final class ConfigIdTrace extends Lambda<ConfigTrace>
            implements Function1<String, ConfigTrace> {

        ConfigIdTrace(List configs) {
            super(1);
        }

        public final ConfigTrace trace(@NotNull String configId) {
            return ConfigDataSource.getTrace(ConfigDataSource.this, configId);
        }

        @Override
        public ConfigTrace invoke(String configId) {
            return trace((String) configId);
        }
    }

    /**
     * Function given to each task logger; each message it receives is written at info level under
     * the TASK tag.
     */
    private final class TaskLogger extends Lambda<Unit> implements Function1<String, Unit> {

        TaskLogger() {
            super(1);
        }

        public final void log(@NotNull String it) {
            ConfigDataSource.logDebugFrom(ConfigDataSource.this, it, "TASK");
        }

        @Override
        public Unit invoke(String it) {
            log((String) it);
            return Unit.INSTANCE;
        }
    }
}
