package app.cloudconfig.update;

import android.content.Context;

import app.core.log.Logger;
import app.core.sdk.cloudconfig.CloudConfigController;
import app.core.sdk.cloudconfig.CloudConfigController.CloudParams;
import app.core.sdk.cloudconfig.CloudConfigStates.ConfigStateManager;
import app.core.sdk.cloudconfig.api.ConfigFactory;
import app.core.sdk.cloudconfig.api.DataLoadCallback;
import app.core.sdk.cloudconfig.api.LocalConfig;
import app.core.sdk.cloudconfig.stat.ConfigTracer;
import app.core.sdk.cloudconfig.task.ConfigUpdateTask;
import app.core.sdk.cloudconfig.update.asset.AssetConfigRegistry;
import config.cache.ConfigDecompressor;
import config.cache.ConfigFileResolver;
import config.cache.ConfigRequest;
import config.cache.ConfigStreamReader;
import config.cache.PluginUnpackTask;
import app.core.sdk.http.RequestExecutor;

import com.heytap.env.TestEnv;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.g;
import kotlin.jvm.c.p;
import kotlin.jvm.d.k;
import kotlin.jvm.d.l;
import kotlin.s;
import kotlin.v.j;

import org.jetbrains.annotations.NotNull;

/**
 * DESC： 配置数据源的代理
 */
public final class ConfigDataSource implements DataLoadCallback<com.heytap.nearx.cloudconfig.bean.a>, CloudConfigSource {

    /**
     * Creates instances through the private constructor.
     */
    public static final DataSourceFactory Companion = new DataSourceFactory(null);

    private final CacheDirConfig dirConfig;

    private final CloudConfigController controller;

    private final String productId;

    private final int env;

    private final CloudParams matchConditions;

    @NotNull
    private final ConfigStateManager taskManager;

    private final kotlin.e lazyTaskHandler;


    public static final com.heytap.nearx.cloudconfig.bean.b_2 getTrace(ConfigDataSource dataSource, String configId) {
        return dataSource.get(configId);
    }

    private final com.heytap.nearx.cloudconfig.bean.b_2 get(String configId) {
        return taskManager.trace(configId);
    }

    public static final CloudConfigController getController(ConfigDataSource dataSource) {
        return dataSource.controller;
    }

    public static final void logDebugFrom(ConfigDataSource dataSource, Object msg, String tag) {
        dataSource.logDebug(msg, tag);
    }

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
     * Each bundled config is read and unpacked on its own, so one bad asset does not stop the
     * rest. Only assets whose read succeeds end up in the returned list.
     */
    private final List<com.heytap.nearx.cloudconfig.bean.a> loadLocalConfigs(Context context, List<? extends LocalConfig> assetConfigs) {
        ArrayList result = new ArrayList();
        for (LocalConfig asset : assetConfigs) {
            try {
                // The signature key depends on the environment, so the same asset bytes can be
                // accepted in one environment and rejected in another.
                ConfigRequest assetRequest = new ConfigStreamReader(dirConfig, new ByteArrayInputStream(asset.getBytes()), getSignatureKey(), new ConfigIdTrace(result)).read();
                // A failed read is logged and skipped. The item is not copied and not added.
                if (!assetRequest.isSuccess()) {
                    StringBuilder sb = new StringBuilder();
                    com.heytap.nearx.cloudconfig.bean.a failedItem = assetRequest.getConfigItem();
                    sb.append("Local ConfigItem[")
                            .append(failedItem != null ? failedItem.a() : null)
                            .append("] ,")
                            .append(assetRequest)
                            .append(" taskName:LocalSourceCloudTask checkFileFailed");
                    logDebug(sb.toString(), "Asset");

                    continue;
                }
                com.heytap.nearx.cloudconfig.bean.a configItem = assetRequest.getConfigItem();
                if (configItem != null) {
                    // From the log messages, type 1 goes to the database dir, 2 to the file dir
                    // and 3 to the ZipFile dir. Any other type is copied nowhere but is still
                    // added below.
                    int i = configItem.b();
                    if (i == 1) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        com.heytap.nearx.cloudconfig.bean.a item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.a() : null);
                        sb.append("] and copy to database dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new ConfigDecompressor(dirConfig, assetRequest, null).process();
                    } else if (i == 2) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        com.heytap.nearx.cloudconfig.bean.a item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.a() : null).append("] and copy to file dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new ConfigFileResolver(dirConfig, assetRequest, null).process();
                    } else if (i == 3) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Local unzip ConfigItem[");
                        com.heytap.nearx.cloudconfig.bean.a item = assetRequest.getConfigItem();
                        sb.append(item != null ? item.a() : null).append("] and copy to ZipFile dir: ")
                                .append(assetRequest);
                        logDebug(sb.toString(), "Asset");
                        new PluginUnpackTask(dirConfig, assetRequest, null).process();
                    }
                    com.heytap.nearx.cloudconfig.bean.a loadedItem = assetRequest.getConfigItem();
                    if (loadedItem != null) {
                        result.add(loadedItem);
                    } else {
                        k.f();
                        throw null;
                    }
                } else {
                    k.f();
                    throw null;
                }
            } catch (Exception th) {
                StringBuilder sb = new StringBuilder();
                sb.append("copy default assetConfigs failed: ").append(th);
                logDebug(sb.toString(), "Asset");
                CloudConfigController eVar = controller;
                String message = th.getMessage();
                if (message == null) {
                    message = "copy default assetConfigs failed: ";
                }
                eVar.handleException(message, th);
            }
        }
        return result;
    }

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
     * A failure while reading the local configs is reported and yields an empty list, so
     * initConfigs still completes and calls its callback.
     */
    private final List<com.heytap.nearx.cloudconfig.bean.a> collectConfigs() {
        logDebug("start checkout local configFiles and do merge when duplicated.", "DataSource");
        List<com.heytap.nearx.cloudconfig.bean.a> configItems;
        try {
            configItems = dirConfig.getLocalConfigs();
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("checkUpdateRequest failed, reason is ").append(e);
            logDebug(sb.toString(), "Request");
            CloudConfigController eVar = controller;
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            eVar.handleException(message, e);
            configItems = new ArrayList<>();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("refresh local configs and newConfigList is ").append(configItems);
        logDebug(sb.toString(), "DataSource");
        return configItems;
    }

    /**
     * The result is passed to both ConfigStreamReader and UpdateChecker. Changing it changes which
     * configs both of them accept.
     */
    private final String getSignatureKey() {
        return controller.isTestEnv() ? TestEnv.cloudConfigSignatureKey() : "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da";
    }

    public static final String getSignatureKeyFrom(ConfigDataSource dataSource) {
        return dataSource.getSignatureKey();
    }

    @Override
    public void handleException(@NotNull String msg, @NotNull Throwable throwable) {
        controller.handleException(msg, throwable);
    }

    @Override
    public void onFailure(@NotNull Throwable error) {
        StringBuilder sb = new StringBuilder();
        sb.append("on config Data loaded failure: ").append(error);
        logDebug(sb.toString(), "DataSource");
    }

    @Override
    @NotNull
    public ConfigUpdateTask createUpdateTask(@NotNull UpdateConfigItem configItem) {
        ConfigUpdateTask.Companion create = ConfigUpdateTask.Companion;
        int env = this.env;
        String str = this.productId;
        String s = configItem.getConfig_code();
        if (s != null) {
            Integer type = configItem.getType();
            if (type != null) {
                int intValue = type.intValue();
                Integer version = configItem.getVersion();
                if (version != null) {
                    return create.create(env, str, s, intValue, version.intValue(), this.matchConditions.getRegion(), this.matchConditions.getAreaCode(), this.controller, taskManager, new TaskLogger());
                }
                k.f();
                throw null;
            }
            k.f();
            throw null;
        }
        k.f();
        throw null;
    }

    @Override
    public void recordCustomEvent(@NotNull Context context, @NotNull String categoryId, @NotNull String eventId, @NotNull Map<String, String> map) {
        controller.recordCustomEvent(context, categoryId, eventId, map);
    }

    @NotNull
    public final ConfigStateManager getTaskManager() {
        return this.taskManager;
    }

    public final void checkConfigUpdate(@NotNull Context context, @NotNull String configId, boolean requestNetwork) {

        // A network request is made only for a config with no cached version above 0 and no
        // bundled asset. Otherwise nothing happens.
        boolean isExpired = CacheDirConfig.configVersion$default(dirConfig, configId, 0, 2, null) > 0 || AssetConfigRegistry.Companion.getInstance().contains(configId);
        if (!isExpired) {
            // Without network use, the config is put in state -4 with the exception instead of
            // being requested.
            if (!requestNetwork) {
                taskManager.updateState(0, configId, -4, new IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."));
            } else {
                getTaskHandler().requestUpdate(context, j.b(configId));
            }
        }
    }

    /**
     * Default ids are registered before the assets are copied, so the state manager knows them.
     * The local list is read only after copying, so it includes the unpacked assets.
     */
    public final void initConfigs(@NotNull Context context, @NotNull List<? extends LocalConfig> localConfigs,
            @NotNull List<String> defaultConfigs,
            @NotNull p<? super List<com.heytap.nearx.cloudconfig.bean.a>, ? super kotlin.jvm.c.a<s>, s> callback) {
        taskManager.registerConfigs(defaultConfigs);
        List<com.heytap.nearx.cloudconfig.bean.a> localItems = loadLocalConfigs(context, localConfigs);
        taskManager.onLocalConfigsCopied(localItems);
        List<com.heytap.nearx.cloudconfig.bean.a> configItems = collectConfigs();
        // The callback gets the configs together with a notifier that hands the same list to the
        // state manager when invoked.
        callback.a(configItems, new ConfigsLoadedNotifier(configItems, this, callback));
    }


    @Override
    public void onLoaded(@NotNull com.heytap.nearx.cloudconfig.bean.a listItem) {
        // Each loaded item goes to the update checker, which is created on first use.
        getTaskHandler().onConfigChanged(listItem.a(), listItem.b(), listItem.c());
    }

    public static final class DataSourceFactory {

        private DataSourceFactory() {
        }

        public /* synthetic */ DataSourceFactory(kotlin.jvm.d.g marker) {
            this();
        }

        @NotNull
        public final ConfigDataSource create(
                @NotNull CloudConfigController controller,
                @NotNull String productId,
                int env,
                @NotNull CacheDirConfig dirConfig,
                @NotNull CloudParams matchConditions) {
            return new ConfigDataSource(controller, productId, env, dirConfig, matchConditions, null);
        }

    }

    public final void updateConfigState(@NotNull String configId, int type, int state) {
        controller.onConfigStateChanged(type, configId, state);
    }

    public final void registerConfigList(@NotNull List<String> list) {
        taskManager.registerConfigs(list);
    }

    /**
     * Returns false and sends nothing when the collection built from list and the checking list is
     * empty.
     */
    public final boolean checkUpdateForKeys(@NotNull Context context, @NotNull List<String> list) {
        Collection collection = j.I(list, taskManager.getCheckingList());
        if ((collection != null && !collection.isEmpty() ? 0 : 1) != 0) {
            return false;
        }

        return getTaskHandler().requestUpdate(context, j.w(collection));
    }

    /**
     * Every config still checking is moved to state -4. Null ids are only logged.
     */
    public final void failCheckingConfigs() {
        for (String configId : taskManager.getCheckingList()) {
            if (configId != null) {
                taskManager.updateState(0, configId, -4, new IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."));
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception State checkingList[] configId:").append(configId)
                        .append(" is null ");
                logDebug(sb.toString(), "DataSource");
            }
        }
    }


    private ConfigDataSource(
            CloudConfigController controller,
            String productId,
            int env,
            CacheDirConfig dirConfig,
            CloudParams matchConditions) {
        this.controller = controller;
        this.productId = productId;
        this.env = env;
        this.dirConfig = dirConfig;
        this.matchConditions = matchConditions;
        // The dirs are set up before the state manager is given dirConfig.
        dirConfig.initDirs();
        this.taskManager = new ConfigStateManager(this, dirConfig, controller.getLogger());
        // The checker is built lazily. Its components are looked up from the controller on first
        // use, not here.
        this.lazyTaskHandler = g.b(new TaskHandlerInitializer());
    }

    public ConfigDataSource(
            CloudConfigController controller,
            String productId,
            int env,
            CacheDirConfig dirConfig,
            CloudParams matchConditions,
            kotlin.jvm.d.g marker) {
        this(controller, productId, env, dirConfig, matchConditions);
    }

    private final class TaskHandlerInitializer extends l implements kotlin.jvm.c.a<UpdateChecker> {

        TaskHandlerInitializer() {
            super(0);
        }

        /**
         * RequestExecutor, ConfigFactory and ConfigTracer must all be registered with the
         * controller. If any is missing, creation ends without a checker.
         */
        @NotNull
        public final UpdateChecker createChecker() {

            Object obj = getController(ConfigDataSource.this).getComponent(RequestExecutor.class);
            if (obj != null) {
                RequestExecutor client = (RequestExecutor) obj;
                CacheDirConfig cacheDir = ConfigDataSource.getDirConfig(ConfigDataSource.this);
                Logger logger = ConfigDataSource.getController(ConfigDataSource.this).getLogger();

                Object factoryObj = getController(ConfigDataSource.this).getComponent(ConfigFactory.class);
                if (factoryObj != null) {
                    ConfigFactory factory = (ConfigFactory) factoryObj;

                    Object tracerObj = getController(ConfigDataSource.this).getComponent(ConfigTracer.class);
                    if (tracerObj != null) {

                        Logger requestLogger = getController(ConfigDataSource.this).getLogger();
                        String s = ConfigDataSource.getProductId(ConfigDataSource.this);
                        CloudParams i = ConfigDataSource.getMatchConditions(ConfigDataSource.this);
                        // The requester shares the HTTP client with the checker and uses the
                        // product id and match conditions of this source.
                        UpdateRequester requester = new UpdateRequester(client, requestLogger, s, i);
                        String signatureKey = ConfigDataSource.getSignatureKeyFrom(ConfigDataSource.this);
                        ConfigDataSource d2 = ConfigDataSource.this;
                        return new UpdateChecker(cacheDir, logger, taskManager, client, factory, (ConfigTracer) tracerObj, requester, signatureKey, d2);
                    }
                    k.f();
                    throw null;
                }
                k.f();
                throw null;
            }
            k.f();
            throw null;
        }

        @Override
        public Object invoke() {
            return createChecker();
        }
    }

    private final class ConfigIdTrace extends l
            implements kotlin.jvm.c.l<String, com.heytap.nearx.cloudconfig.bean.b_2> {

        ConfigIdTrace(List configs) {
            super(1);
        }

        public final com.heytap.nearx.cloudconfig.bean.b_2 trace(@NotNull String configId) {
            return ConfigDataSource.getTrace(ConfigDataSource.this, configId);
        }

        @Override
        public Object invoke(Object configId) {
            return trace((String) configId);
        }
    }

    private final class TaskLogger extends l implements kotlin.jvm.c.l<String, s> {

        TaskLogger() {
            super(1);
        }

        /**
         * Task messages are logged under the "TASK" tag.
         */
        public final void log(@NotNull String it) {
            ConfigDataSource.logDebugFrom(ConfigDataSource.this, it, "TASK");
        }

        @Override
        public Object invoke(Object it) {
            log((String) it);
            return s.a;
        }
    }
}
