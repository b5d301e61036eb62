/*
 * Reads a signed config package from a stream, checks it against the cache and, when it is newer
 * and correctly signed, writes its body to a temporary file. parseStream parses the header and
 * validates the name. It then asks dirConfig whether to skip this version or whether a current
 * copy already exists, and only after that verifies the signature. Results are recorded through
 * ConfigTrace objects made by the newTrace function, and readResult turns the returned trace into
 * a ConfigRequest. The input stream is closed once parsing ends.
 */
package config.cache;

import app.cloudconfig.core.adapter.api.ConfigTask;
import app.net.util.EcdsaVerifier;
import app.cloudconfig.update.CacheDirConfig;

import com.heytap.nearx.cloudconfig.bean.ConfigItem;
import com.heytap.nearx.cloudconfig.bean.ConfigTrace;
import com.heytap.nearx.cloudconfig.bean.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import okio.BufferedSink;
import okio.BufferedSource;

import org.jetbrains.annotations.NotNull;

/**
 * 校验流文件
 */
public final class ConfigStreamReader implements ConfigTask {

    /**
     * 路径配置
     */
    private final CacheDirConfig dirConfig;

    /**
     * inputStream
     */
    private final InputStream inputStream;

    /**
     * publicKey
     */
    private final String publicKey;

    /**
     * Makes the trace record for a config name; the constructor narrows its wildcard type with an
     * unchecked cast, which holds because it is only ever called with String names.
     */
    private final Function1<String,ConfigTrace> newTrace;

    /**
     * 当前下载配置项名称
     */
    private String configName = "";

    /**
     * 结果持有者
     */
    private final Lazy holder = LazyKt.lazy(new HolderFactory());



    @SuppressWarnings("unchecked")
    public ConfigStreamReader(@NotNull CacheDirConfig dirConfig, @NotNull InputStream inputStream, @NotNull String publicKey, @NotNull Function1<? super String, ConfigTrace> newTrace) {
        Intrinsics.checkParameterIsNotNull(dirConfig, "dirConfig");
        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        Intrinsics.checkParameterIsNotNull(publicKey, "publicKey");
        Intrinsics.checkParameterIsNotNull(newTrace, "newTrace");
        this.dirConfig = dirConfig;
        this.inputStream = inputStream;
        this.publicKey = publicKey;
        this.newTrace = (Function1<String, ConfigTrace>) newTrace;
    }

    private final ConfigTrace parseStream(InputStream inputStream){
        try {
            if (inputStream != null) {
                try {
                    // Same layout as a downloaded package, but here the name and type are kept
                    // because they select the cache paths.
                    BufferedSource bufferedSource = IoUtil.bufferSource(IoUtil.streamSource(inputStream));
                    // 跳过 2 byte
                    bufferedSource.readShort();
                    // 跳过 2 byte
                    bufferedSource.readShort();
                    // 读取 totalLength 4 byte
                    int totalLength = bufferedSource.readInt();
                    // 读取 name length
                    short nameLength = bufferedSource.readShort();
                    // 读取 name String
                    byte[] nameBytes = bufferedSource.readByteArray(nameLength);
                    // 读取 version 4 byte
                    int version = bufferedSource.readInt();
                    // 读取 type 1 byte
                    byte type = bufferedSource.readByte();
                    // 读取 sign byte[]
                    byte[] signBytes = bufferedSource.readByteArray(totalLength - 2 - nameLength - 4 - 1);
                    // 读取 config byte[]
                    byte[] configBytes = bufferedSource.readByteArray();
                    bufferedSource.close();

                    // The name is decoded as UTF-8 and stored in configName even when it is
                    // rejected below.
                    configName = new String(nameBytes, Charsets.UTF_8);
                    // The name is passed to resolvePath, so it must be a single path component;
                    // any other name ends parsing with null.
                    if (!isSingleNameComponent(configName)) {
                        return null;
                    }
                    if (dirConfig.shouldSkip(configName, version)) {
                        return null;
                    }

                    // curVersion is the version already cached for this name.
                    int curVersion = dirConfig.configVersion(configName);

                    String curConfigPath = dirConfig.resolvePath(configName, curVersion, type, "");
                    // Example: cached 5 and incoming 4 or 5 with the cached file present, so the
                    // trace points at the cached file and null is returned, which readResult
                    // reports as false; incoming 6, or a missing cached file, goes on to the
                    // signature check.
                    if (curVersion >= version) {
                        File file = new File(curConfigPath);
                        if (file.exists()) {
                            ConfigTrace trace = newTrace.invoke(configName);
                            trace.setConfigType(type);
                            trace.setConfigVersion(curVersion);
                            trace.setConfigPath(curConfigPath);
                            return null;
                        }
                    }

                    // Only a verified body is written, to a temp_config path at the incoming
                    // version with type 0.
                    if (EcdsaVerifier.INSTANCE.verify(configBytes, signBytes, publicKey)) {
                        String path = dirConfig.resolvePath(configName, version, 0, "temp_config");
                        try (BufferedSink bufferedSink = IoUtil.bufferSink(IoUtil.fileSink(new File(path)))) {
                            bufferedSink.write(configBytes);
                            bufferedSink.flush();
                        }
                        ConfigTrace result = newTrace.invoke(configName);
                        result.setConfigType(type);
                        result.setConfigVersion(version);
                        result.setConfigPath(path);
                        // The state store records the incoming version under the trace's code.
                        result.getStateStore().updateVersion(result.getConfigCode(),version);
                        return result;
                    }
                    // A failed signature check returns null without recording anything.
                    return null;

                } catch (Exception e) {
                    // Any parse, verify or write failure, including a stream shorter than its
                    // header claims, becomes null; the finally block closes the stream in every
                    // case.
                    return null;
                }finally {
                    inputStream.close();
                }
            }
            inputStream.close();
            return null;

        } catch (IOException e) {
            // An IOException from closing the stream is rethrown without being declared.
            throw sneakyThrow(e);
        }
    }

    private static boolean isSingleNameComponent(String name) {
        // Rejects both slash kinds, the platform separator, NUL, and the names . and ..; e.g.
        // "a/b" and ".." fail while "app_cfg" passes.
        return name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && name.indexOf('\0') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    @SuppressWarnings("unchecked")
    private final ResultHolder<InputStream, ConfigRequest> getHolder(){
        return (ResultHolder<InputStream, ConfigRequest>) this.holder.getValue();
    }

    /**
     * 加载,返回加载结果
     */
    @Override
    public Object execute() {
        return readResult();
    }

    @NotNull
    public final ConfigRequest getResult(){
        return this.getHolder().get();
    }

    @NotNull
    public ConfigRequest readResult(){
        ConfigTrace result = parseStream(inputStream);
        if (result == null) {
            // Failure gives an empty path and no config item.
            return new ConfigRequest(false, "", null);
        } else {
            // The item's code comes from the trace, not from configName.
            return new ConfigRequest(true,result.getConfigPath(), new ConfigItem(result.getConfigCode(),result.getConfigType(),result.getConfigVersion()));
        }
    }

    // 不声明即重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception passes through unchanged.
        throw (T) thrown;
    }

    /**
     * 创建结果持有者
     */
    private final class HolderFactory extends Lambda<ResultHolder<InputStream, ConfigRequest>> implements Function0<ResultHolder<InputStream, ConfigRequest>> {

        HolderFactory() {
            super(0);
        }

        @NotNull
        public final ResultHolder<InputStream, ConfigRequest> create() {
             // Each holder is bound to this reader, and the lazy field builds it once.
             return new ResultHolder<InputStream, ConfigRequest>(ConfigStreamReader.this) {};
        }

        @Override
        public ResultHolder<InputStream, ConfigRequest> invoke() {
            return create();
        }

    }
}
