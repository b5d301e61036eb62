package com.heytap.nearx.cloudconfig.bean;

import app.cloudconfig.update.CacheDirConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * What is known of one config of a product: its type, current version, file path and load status
 * (1 loaded from disk, 10 checking, 20 new version found, 40 loading, 101 updated, -8 removed,
 * 200 failed). Observers hear of every status set.
 */
public final class ConfigTrace {
    private final CacheDirConfig stateStore;
    private final String configCode;
    private final boolean hardCode;
    /**
     * Copy-on-write, so observers can be added while setStatus iterates.
     */
    private final List<Function1<? super ConfigTrace, Unit>> observers = new CopyOnWriteArrayList<>();
    private int configType;
    private int configVersion;
    @NotNull
    private String configPath = "";
    /**
     * Volatile so a status set on one thread is seen on others; the other fields are not volatile.
     */
    private volatile int status;
    private int errorCode;
    private boolean preload;
    private boolean dirty;

    public ConfigTrace(@NotNull CacheDirConfig stateStore, @NotNull String configCode) {
        // Defaults: type 0, version -1, not bundled and not preloaded.
        this(stateStore, configCode, 0, -1, false, false);
    }

    public ConfigTrace(@NotNull CacheDirConfig stateStore, @NotNull String configCode, int configType, int configVersion, boolean hardCode, boolean preload) {
        this.stateStore = stateStore;
        this.configCode = configCode;
        this.configType = configType;
        this.configVersion = configVersion;
        this.hardCode = hardCode;
        this.preload = preload;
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

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        // Stored before observers run, so getStatus inside an observer sees the new value.
        this.status = status;
        // Observers run on the setting thread for every set, even when the value is unchanged.
        for (Function1<? super ConfigTrace, Unit> observer : observers) {
            observer.invoke(this);
        }
    }

    /** The error of a failed load, or the step of a running one. */
    public final void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public final void setPreload(boolean preload) {
        this.preload = preload;
    }

    /** Set when a bundled copy is loaded over a config already known. */
    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether the config came bundled with the app. */
    public final boolean isHardCode() {
        return hardCode;
    }

    /** True when the config has no loaded copy and none is being checked or loaded. */
    public final boolean needRefresh() {
        // Due for status 0 (never set), -8, 200 and any value not listed here.
        return status != 1 && status != 10 && status != 20 && status != 40 && status != 101;
    }

    public final void addObserver(@NotNull Function1<? super ConfigTrace, Unit> observer) {
        observers.add(observer);
    }
}
