package com.heytap.nearx.cloudconfig.bean;

import app.cloudconfig.update.CacheDirConfig;

import org.jetbrains.annotations.NotNull;

// What is known of one config of a product: its type, current version and the path of its file.
public final class ConfigTrace {
    private final CacheDirConfig stateStore;
    private final String configCode;
    private int configType;
    private int configVersion = -1;
    @NotNull
    private String configPath = "";

    public ConfigTrace(@NotNull CacheDirConfig stateStore, @NotNull String configCode) {
        this.stateStore = stateStore;
        this.configCode = configCode;
    }

    @NotNull
    public final CacheDirConfig getStateStore() {
        return stateStore;
    }

    @NotNull
    public final String getConfigCode() {
        return configCode;
    }

    public final int getConfigType() {
        return configType;
    }

    public final void setConfigType(int configType) {
        this.configType = configType;
    }

    public final int getConfigVersion() {
        return configVersion;
    }

    public final void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    @NotNull
    public final String getConfigPath() {
        return configPath;
    }

    public final void setConfigPath(@NotNull String configPath) {
        this.configPath = configPath;
    }
}
