/*
 * Identifies one config by its code, type and version. All three are fixed at construction and
 * only read afterward.
 */
package com.heytap.nearx.cloudconfig.bean;

import org.jetbrains.annotations.NotNull;

// A config's identity: its code, its type (1 database, 2 file, 3 plugin) and its version.
public final class ConfigItem {
    private final String configId;
    private final int configType;
    private final int version;

    /**
     * configId must not be null; type and version are stored as given, with no range check.
     */
    public ConfigItem(@NotNull String configId, int configType, int version) {
        this.configId = configId;
        this.configType = configType;
        this.version = version;
    }

    @NotNull
    public final String getConfigId() {
        return configId;
    }

    public final int getConfigType() {
        return configType;
    }

    public final int getVersion() {
        return version;
    }
}
