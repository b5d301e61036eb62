/*
 * Unpacks a gzip config file to its cache location and reports the resulting path. resolvePath
 * calls decompress first. It gunzips the request's file to the path built from its config item and
 * deletes the compressed copy. Then verifyReadable clears the writing flag and logs when the file
 * can be read. The same absolute path is returned whether or not the request succeeded or
 * unpacking worked, so the path alone does not show the outcome. The writing flag, set by
 * decompress and cleared by verifyReadable, decides whether an existing target is rebuilt.
 */
package config.cache;

import app.cloudconfig.core.adapter.api.ConfigTask;
import app.cloudconfig.core.adapter.log.ConfigLogger;
import app.cloudconfig.update.CacheDirConfig;

import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.IoUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okio.BufferedSink;
import okio.GzipSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 解析源生压缩配置文件
 */
public final class ConfigFileResolver implements ConfigTask {

    /**
     * 路径配置
     */
    private final CacheDirConfig dirConfig;

    /**
     * 待加载资源
     */
    private final ConfigRequest cacheData;

    /**
     * Optional; each logging call checks it for null first.
     */
    @Nullable
    private final ConfigLogger logger;

    /**
     * 并发控制
     */
    private AtomicBoolean writing = new AtomicBoolean(false);


    /**
     * Config item of the request, read on first use by getFilePath and cached after that.
     */
    private final Lazy configInfo = LazyKt.lazy(new ConfigInfoLoader());

    /**
     * 结果持有者
     */
    private final Lazy holder = LazyKt.lazy(new HolderFactory());


    public ConfigFileResolver(@NotNull CacheDirConfig dirConfig, @NotNull ConfigRequest data, @Nullable ConfigLogger logger) {
        Intrinsics.checkParameterIsNotNull(dirConfig, "dirConfig");
        Intrinsics.checkParameterIsNotNull(data, "data");
        this.dirConfig = dirConfig;
        this.cacheData = data;
        this.logger = logger;
    }


    /**
     * 解析 cache 文件
     */
    private final File decompress(ConfigRequest cacheData){
        // The target path is resolved before the success check, so it is returned even for a
        // failed request, and a missing config item throws here.
        String filePath = getFilePath();
        File destFile =  new File(filePath);
        if (cacheData.isSuccess()) {
            ConfigLogger logger = this.logger;
            if(logger!=null) ConfigLogger.onStep$default(logger, 2, null, 2, null);

            // The first call while the flag is clear rebuilds the target; while the flag is still
            // set, a call unpacks only if the target is missing.
            boolean isValid = writing.compareAndSet(false, true);

            if (isValid || !destFile.exists()) {
                try {
                    try (BufferedSink buffer = IoUtil.bufferSink(IoUtil.fileSink(destFile));
                         GzipSource gzipSource = IoUtil.gzip(IoUtil.fileSource(new File(cacheData.getPath())))) {
                        buffer.writeAll(gzipSource);
                        buffer.flush();
                    }
                    File originFile = new File(cacheData.getPath());
                    // The compressed copy is removed only after the target has been fully written
                    // and both streams are closed.
                    originFile.delete();
                } catch (Exception e) {
                    // The partly written target is removed, so it is never taken as unpacked. The
                    // compressed source is kept, and the target path is still returned.
                    if(logger!=null) logger.onError(e);
                    destFile.delete();
                }
            }else{
                // already decompressed
                File file = new File(cacheData.getPath());
                // The target is already present, so only the leftover compressed file is removed.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        return destFile;
    }


    /**
     * 加载数据
     */
    private final void verifyReadable(File file) {
        // A missing target is skipped silently, with no step or error logged.
        if (file.exists()) {
            ConfigLogger logger = this.logger;
            if(logger!=null) ConfigLogger.onStep$default(logger, 3, null, 2, null);
            try {
                // 使受检的 SQLException 处理可以编译
                if (false) {
                    throw (SQLException) null;
                }
                file.setWritable(true);
                // Clears the flag set in decompress, so the next call on this instance rebuilds
                // the target.
                writing.set(false);
                // Step 4 with the path is logged only when the file is readable; nothing is
                // reported otherwise.
                if (file.canRead()){
                    if(logger!=null)  logger.onStep(4,getFilePath());
                }
            } catch (SQLException e) {
                if(logger!=null) logger.onError(e);
            }
        }
    }

    private final ConfigItem getConfigInfo() {
        return (ConfigItem) this.configInfo.getValue();
    }

    @SuppressWarnings("unchecked")
    private final ResultHolder<ConfigRequest, String> getHolder() {
        return (ResultHolder<ConfigRequest, String>) this.holder.getValue();
    }

    private final String getFilePath(){
        // The request's type picks the directory: 2 the file dir, 3 the plugin dir.
        return this.dirConfig.resolvePath(getConfigInfo().getConfigId(), getConfigInfo().getVersion(), getConfigInfo().getConfigType(), "");
    }

    @NotNull
    public final String getCachedPath(){
        // Goes through the lazily created holder instead of calling resolvePath directly.
        return this.getHolder().get();
    }

    /**
     * 加载,返回加载结果
     */
    @Override
    public Object execute() {
        return resolvePath();
    }

    @NotNull
    public String resolvePath(){
        File configFile = this.decompress(cacheData);
        verifyReadable(configFile);
        // Returns the absolute target path even when decompress failed or the request was not
        // successful.
        return configFile.getAbsolutePath();
    }

    /**
     * 配置信息
     */
    private final class ConfigInfoLoader extends Lambda<ConfigItem> implements Function0<ConfigItem> {

        ConfigInfoLoader() {
            super(0);
        }

        @NotNull
        public final ConfigItem load() {
            // A missing config item throws a NullPointerException through throwNpe; the throw null
            // after it is never reached.
            ConfigItem configData = ConfigFileResolver.this.cacheData.getConfigItem();
            if (configData != null) {
                return configData;
            }
            Intrinsics.throwNpe();
            throw null;
        }

        @Override
        public ConfigItem invoke() {
            return load();
        }

    }

    /**
     * 创建结果持有者
     */
    private final class HolderFactory extends Lambda<ResultHolder<ConfigRequest, String>> implements Function0<ResultHolder<ConfigRequest, String>> {

        HolderFactory() {
            super(0);
        }

        @NotNull
        public final ResultHolder<ConfigRequest, String> create() {
            // Each holder is bound to this resolver, and the lazy field builds it once.
            return new ResultHolder<ConfigRequest, String>(ConfigFileResolver.this) {};
        }

        @Override
        public ResultHolder<ConfigRequest, String> invoke() {
            return create();
        }
    }
}
