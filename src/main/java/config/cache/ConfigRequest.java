package config.cache;

import com.heytap.nearx.cloudconfig.bean.ConfigItem;

import org.jetbrains.annotations.Nullable;

// The outcome of reading or downloading a config: success, where its verified file lies, and which config it is.
public final class ConfigRequest {
    private final boolean success;
    @Nullable
    private final String path;
    @Nullable
    private final ConfigItem configItem;

    /**
     * Set once and never changed. path and configItem may each be null, so callers check before
     * use.
     */
    public ConfigRequest(boolean success, @Nullable String path, @Nullable ConfigItem configItem) {
        this.success = success;
        this.path = path;
        this.configItem = configItem;
    }

    public final boolean isSuccess() {
        return success;
    }

    @Nullable
    public final String getPath() {
        return path;
    }

    @Nullable
    public final ConfigItem getConfigItem() {
        return configItem;
    }
}
