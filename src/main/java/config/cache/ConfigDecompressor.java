/*
 * Turns a downloaded gzip config into its final cache file and checks that the result opens as an
 * SQLite database. loadConfig runs the two steps in order. First, decompress gunzips the request's
 * file to the path built from its config item and deletes the compressed copy. Then checkReadable
 * opens the result read-only. The writing flag is shared between them: decompress sets it and
 * checkReadable clears it after the database opens. The outcome is a pair of a success flag and
 * the target path, and the path is reported even when a step fails.
 */
package config.cache;

import android.database.sqlite.SQLiteDatabase;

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
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okio.BufferedSink;
import okio.GzipSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 解压缩配置文件
 */
public final class ConfigDecompressor implements ConfigTask {

    /**
     * 路径配置
     */
    private final CacheDirConfig dirConfig;

    /**
     * 待加载资源
     */
    private final ConfigRequest cacheData;


    /**
     * Optional; every logging call below is guarded by a null check, so a null logger just turns
     * reporting off.
     */
    @Nullable
    private final ConfigLogger logger;

    /**
     * 并发控制
     */
    private AtomicBoolean writing = new AtomicBoolean(false);


    /**
     * Config item of the request, read on first use by getFilePath; a request without an item
     * makes that read throw a NullPointerException.
     */
    private final Lazy configInfo = LazyKt.lazy(new ConfigInfoLoader());

    /**
     * 结果持有者
     */
    private final Lazy holder = LazyKt.lazy(new HolderFactory());

    public ConfigDecompressor(@NotNull CacheDirConfig dirConfig, @NotNull ConfigRequest data,  @Nullable ConfigLogger logger) {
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
        // A request that did not succeed yields null, so loadConfig reports false without touching
        // any file.
        if (cacheData.isSuccess()) {
            ConfigLogger logger = this.logger;
            if(logger!=null) ConfigLogger.onStep$default(logger, 2, null, 2, null);
            // compareAndSet wins only while the flag is clear, so the first call on this instance
            // always unpacks; a later call unpacks only if the target is missing.
            boolean isValid = writing.compareAndSet(false, true);
            String filePath = getFilePath();
            File destFile =  new File(filePath);
            // Example: flag clear, so unpack; flag set but target missing, so unpack anyway; flag
            // set and target present, so fall through to the cleanup below and keep the existing
            // target.
            if (isValid || !destFile.exists()) {
                File dir = destFile.getParentFile();
                if (dir != null) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                }
                try {
                    // Streams the gzip source straight into the target; try-with-resources closes
                    // both before the source file is deleted.
                    try (BufferedSink buffer = IoUtil.bufferSink(IoUtil.fileSink(destFile));
                         GzipSource gzipSource = IoUtil.gzip(IoUtil.fileSource(new File(cacheData.getPath())))) {
                        buffer.writeAll(gzipSource);
                        buffer.flush();
                    }
                    // The compressed copy is deleted only after a full copy; on failure it stays
                    // and null is returned, so loadConfig reports false.
                    File originFile = new File(cacheData.getPath());
                    originFile.delete();
                } catch (Exception e) {
                    if(logger!=null) logger.onError(e);
                    return null;
                }
                return destFile;
            }
            // already decompressed
            File file = new File(cacheData.getPath());
            if (file.exists()) {
                file.delete();
            }
            return destFile;
        }
        return null;

    }

    /**
     * 加载数据
     */
    private final boolean checkReadable(File file) {
        // A missing file counts as unreadable and gives false without logging.
        if (file.exists()) {
            ConfigLogger logger = this.logger;
            if(logger!=null)ConfigLogger.onStep$default(logger, 3, null, 2, null);
            try {
                // 使受检的 SQLException 处理可以编译
                if (false) {
                    throw (SQLException) null;
                }
                file.setWritable(true);
                // Opening read-only checks that the file is a usable SQLite database without
                // changing it; a bad file throws android.database.SQLException or a subclass,
                // which is caught below.
                SQLiteDatabase openDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Clears the flag set in decompress, so a later call on this instance unpacks
                // again.
                writing.set(false);
                Intrinsics.checkExpressionValueIsNotNull(openDatabase, "database");
                if (openDatabase.isOpen()) {
                    openDatabase.close();
                    // Step 4 carries the final path to the logger.
                    if(logger!=null) logger.onStep(4,getFilePath());
                    return true;
                }
            } catch (SQLException | android.database.SQLException e) {
                if(logger!=null) logger.onError(e);
            }
        }
        return false;
    }

    private final ConfigItem getConfigInfo() {
        return (ConfigItem) this.configInfo.getValue();
    }

    @SuppressWarnings("unchecked")
    private final ResultHolder<ConfigRequest, Pair<Boolean, String>> getHolder() {
        return (ResultHolder<ConfigRequest, Pair<Boolean, String>>) this.holder.getValue();
    }

    private final String getFilePath(){
        // The empty last argument resolves the final cache location, unlike the temp_config and
        // temp_file names used for intermediate files.
        return dirConfig.resolvePath(getConfigInfo().getConfigId(), getConfigInfo().getVersion(), getConfigInfo().getConfigType(), "");
    }

    @NotNull
    public final Pair<Boolean,String> getResult(){
        return getHolder().get();
    }

    /**
     * 加载,返回加载结果
     */
    @Override
    public Object execute() {
        return loadConfig();
    }

    @NotNull
    public Pair<Boolean,String> loadConfig(){
        File file = this.decompress(cacheData);
        // Readability is checked only when decompress produced a file; otherwise success is false.
        Boolean success = file != null ? this.checkReadable(file) : false;
        // The path comes from the config item, so it is the same on success and on failure.
        String path = getFilePath();
        return new Pair<>(success,path);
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
            ConfigItem configData = ConfigDecompressor.this.cacheData.getConfigItem();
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
    private final class HolderFactory extends Lambda<ResultHolder<ConfigRequest, Pair<Boolean, String>>> implements Function0<ResultHolder<ConfigRequest, Pair<Boolean, String>>> {

        HolderFactory() {
            super(0);
        }

        @NotNull
        public final ResultHolder<ConfigRequest, Pair<Boolean, String>> create() {
            // Each holder is bound to this decompressor, and the lazy field builds it once.
            return new ResultHolder<ConfigRequest, Pair<Boolean, String>>(ConfigDecompressor.this) {};
        }

        @Override
        public ResultHolder<ConfigRequest, Pair<Boolean, String>> invoke() {
            return create();
        }
    }
}
