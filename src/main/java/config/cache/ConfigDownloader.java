/*
 * Downloads a signed config package, checks its signature and writes the verified config body to a
 * temporary file. fetchConfig drives the flow. First, downloadFile fetches the item's URL into a
 * temp_file path. Then verifySignature parses the package header and verifies the body against
 * publicKey. On success it writes the body to a temp_config path and deletes the download. The
 * result is a ConfigRequest with the verification outcome, the temp_config path or null, and a
 * ConfigItem built from the update item's code, type and version. Download and verification
 * failures are logged and become a false result rather than an exception.
 */
package config.cache;

import app.cloudconfig.core.adapter.api.ConfigTask;
import app.cloudconfig.core.adapter.log.ConfigLogger;
import app.cloudconfig.update.CacheDirConfig;
import app.cloudconfig.net.ExecRequest;
import app.cloudconfig.net.ExecResponse;
import app.cloudconfig.net.RequestExecutor;
import app.net.util.EcdsaVerifier;

import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.IoUtil;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okio.BufferedSink;
import okio.BufferedSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 下载配置项
 */
public final class ConfigDownloader  implements ConfigTask {

    /**
     * 缓存目录配置信息
     */
    private final CacheDirConfig dirConfig;

    /**
     * 客户端请求
     */
    private final RequestExecutor httpClient;

    /**
     * Optional; each logging call checks it for null first.
     */
    @Nullable
    private final ConfigLogger logger;

    /**
     * 配置项目信息
     */
    private final UpdateConfigItem configItem;

    /**
     * 公钥
     */
    private final String publicKey;

    /**
     * 超时时间
     */
    private final int timeout;

    /**
     * 结果持有者
     */
    private final Lazy holder = LazyKt.lazy(new HolderFactory());

    public ConfigDownloader(@NotNull CacheDirConfig dirConfig, @NotNull RequestExecutor client, @Nullable ConfigLogger logger , @NotNull UpdateConfigItem configItem, @NotNull String publicKey, int timeout) {
        Intrinsics.checkParameterIsNotNull(dirConfig, "dirConfig");
        Intrinsics.checkParameterIsNotNull(client, "client");
        Intrinsics.checkParameterIsNotNull(configItem, "configItem");
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        this.dirConfig = dirConfig;
        this.httpClient = client;
        this.logger = logger;
        this.configItem = configItem;
        this.publicKey = publicKey;
        this.timeout = timeout;

    }

    private final Pair<Boolean,String> verifySignature(String path){
        try {
            // A null path means the download failed; the method then returns false and null with
            // nothing more logged.
            if (path != null) {
                ConfigLogger logger = this.logger;
                if (logger != null) {
                    ConfigLogger.onStep$default(logger, 1, null, 2, null);
                }
                // Package layout, read big-endian: two skipped 2-byte fields, a 4-byte
                // totalLength, a 2-byte name length, the name, a 4-byte version, a 1-byte type,
                // the signature, then the config body to the end of the file.
                BufferedSource bufferedSource = IoUtil.bufferSource(IoUtil.fileSource(new File(path)));

                // 跳过 2 byte
                bufferedSource.readShort();
                // 跳过 2 byte
                bufferedSource.readShort();
                // 读取 totalLength 4 byte
                int totalLength = bufferedSource.readInt();
                // 读取 name length
                short nameLength = bufferedSource.readShort();
                // 跳过 name String
                bufferedSource.readByteArray(nameLength);
                // 读取 version 4 byte
                int version = bufferedSource.readInt();
                // 跳过 type 1 byte
                bufferedSource.readByte();
                // 读取 sign byte[]
                byte[] signBytes = bufferedSource.readByteArray(totalLength - 2 - nameLength - 4 - 1);
                // 读取 config byte[]
                byte[] configBytes = bufferedSource.readByteArray();
                // totalLength counts the bytes from the name length through the signature, so the
                // signature is totalLength minus 2, the name, 4 and 1 bytes long; e.g. totalLength
                // 80 with a 5-byte name gives 80 − 2 − 5 − 4 − 1 = 68 bytes. A file shorter than
                // its header claims makes a read throw, which the outer catch logs.
                bufferedSource.close();

                // The signature is checked against the config body with the configured public key.
                if (EcdsaVerifier.INSTANCE.verify(configBytes,signBytes,publicKey)) {
                    // The temp file uses the version read from the package header, not the update
                    // item's version, together with type 0 and the temp_config name.
                    String tempPath = dirConfig.resolvePath(getConfigCode(), version, 0, "temp_config");
                    try (BufferedSink bufferedSink = IoUtil.bufferSink(IoUtil.fileSink(new File(tempPath)))) {
                        bufferedSink.write(configBytes);
                        bufferedSink.flush();
                    }
                    // The raw download is deleted only after the body has been written; after a
                    // failed check it is left in place.
                    new File(path).delete();
                    return new Pair<>(true,tempPath);
                } else {
                    // Step -101 marks a signature mismatch, logged before the error itself.
                    if(logger!=null) ConfigLogger.onStep$default(logger, -101, null, 2, null);
                    if(logger!=null)  logger.onError(new IllegalArgumentException("配置项文件头部签名校验失败....请检查下载配置项文件是否正常"));
                }
            }
        } catch (Exception e) {
            if(logger!=null)  logger.onError(e);
        }
        return new Pair<>(false,null);
    }


    @SuppressWarnings("unchecked")
    private final ResultHolder<UpdateConfigItem, ConfigRequest> getHolder(){
        return (ResultHolder<UpdateConfigItem, ConfigRequest>) this.holder.getValue();
    }

    /**
     * client 下载资源
     */
    private final String downloadFile(){
        try {
            String downLoadUrl = configItem.getUrl();
            // With no URL there is nothing to fetch; the null result makes verifySignature return
            // false quietly.
            if (downLoadUrl == null) return null;

            // The configured timeout is capped at 30000 before it becomes the second timeout
            // argument; e.g. 45000 becomes 30000, while 5000 stays 5000.
            int timeout = this.timeout > 30000 ? 30000 : this.timeout;
            ConfigLogger logger = this.logger;
            if (logger != null) ConfigLogger.onStep$default(logger, 0, null, 2, null);
            ExecRequest.Builder builder = new ExecRequest.Builder();
            builder.url(downLoadUrl);
            builder.timeout(10000, timeout, -1);
            ExecRequest request = builder.build();
            ExecResponse response = httpClient.execute(request);

            // A failed response returns null without logging anything.
            if (!response.isSuccess()) return null;

            // A null code or version throws inside the try, so it is logged and turned into a null
            // path like any other failure.
            String configCode = configItem.getConfig_code();
            if (configCode == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Integer version = configItem.getVersion();
            if (version == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // The download is stored under the item's code and version with type 0 and the
            // temp_file name.
            String path = dirConfig.resolvePath(configCode, version, 0, "temp_file");
            try (BufferedSink bufferedSink = IoUtil.bufferSink(IoUtil.fileSink(new File(path)))) {
                byte[] body = response.getBody();
                // A null body still leaves an empty file, which then fails header parsing in
                // verifySignature.
                if (body != null) {
                    bufferedSink.write(body);
                }
                bufferedSink.flush();
            }
            return path;
        } catch (Exception e) {
            if (logger != null) logger.onError(e);
        }
        return null;
    }

    /**
     * 加载,返回加载结果
     */
    @Override
    public Object execute() {
        return fetchConfig();
    }

    @NotNull
    public String getConfigCode() {
        // String.valueOf turns a null code into the text "null" instead of throwing.
        return String.valueOf(configItem.getConfig_code());
    }

    @NotNull
    public final ConfigRequest getResult() {
        return getHolder().get();
    }

    @NotNull
    public ConfigRequest fetchConfig(){
        // Download and verification do not throw here; their failures show up as a false flag and
        // a null path.
        String downLoadPath = downloadFile();
        Pair<Boolean,String> verifyResult = verifySignature(downLoadPath);
        boolean verifySignature = verifyResult.component1();
        String verifyPath = verifyResult.component2();
        // Unlike the steps above, a null code, type or version here throws a NullPointerException
        // out of fetchConfig.
        String configCode = configItem.getConfig_code();
        if (configCode == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Integer configType = configItem.getType();
        if (configType == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        Integer configVersion = configItem.getVersion();
        if (configVersion == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // The ConfigItem takes its type and version from the update item, while the temp file name
        // used the header version.
        ConfigItem configInfo = new ConfigItem(configCode,configType,configVersion);
        return new ConfigRequest(verifySignature,verifyPath,configInfo);
    }

    /**
     * 创建结果持有者
     */
    private final class HolderFactory extends Lambda<ResultHolder<UpdateConfigItem, ConfigRequest>> implements Function0<ResultHolder<UpdateConfigItem, ConfigRequest>> {

        HolderFactory() {
            super(0);
        }

        @NotNull
        public final ResultHolder<UpdateConfigItem, ConfigRequest> create() {
            // Each holder is bound to this downloader, and the lazy field builds it once.
            return new ResultHolder<UpdateConfigItem, ConfigRequest>(ConfigDownloader.this) {};
        }

        @Override
        public ResultHolder<UpdateConfigItem, ConfigRequest> invoke() {
            return create();
        }

    }

}
