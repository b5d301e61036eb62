/*
 * Immutable value holding the settings for the allnet lookup path: an on/off flag, a region, the
 * app credentials and an optional result callback. Region, appId and appSecret are checked
 * non-null at construction. equals, hashCode and toString cover all five fields, so two configs
 * built from equal values behave as one key.
 */
package app.httpdns.allnet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllnetDnsConfig {
    private final boolean enabled;
    @NotNull
    private final String region;
    @NotNull
    private final String appId;
    @NotNull
    private final String appSecret;
    @Nullable
    private final ExtDnsCallback extDnsCallback;

    public AllnetDnsConfig(boolean enabled, @NotNull String region, @NotNull String appId, @NotNull String appSecret, @Nullable ExtDnsCallback extDnsCallback) {
        Intrinsics.checkParameterIsNotNull(region, "region");
        Intrinsics.checkParameterIsNotNull(appId, "appId");
        Intrinsics.checkParameterIsNotNull(appSecret, "appSecret");
        this.enabled = enabled;
        this.region = region;
        this.appId = appId;
        this.appSecret = appSecret;
        this.extDnsCallback = extDnsCallback;
    }

    // Default-argument constructor: bits 4, 8 and 16 of defaultsMask select the defaults.
    public AllnetDnsConfig(boolean enabled, String region, String appId, String appSecret, ExtDnsCallback extDnsCallback, int defaultsMask, DefaultConstructorMarker marker) {
        // Each set bit replaces one argument before delegating, and the rest pass through; for
        // example mask 16 (0x10) keeps appId and appSecret as given and passes a null callback. An
        // empty-string default passes the main constructor's non-null checks, but
        // AllnetHttpDnsLogic rejects an empty appId or appSecret.
        this(enabled, region, (defaultsMask & 4) != 0 ? "" : appId, (defaultsMask & 8) != 0 ? "" : appSecret, (defaultsMask & 0x10) != 0 ? null : extDnsCallback);
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    @NotNull
    public final String getRegion() {
        return this.region;
    }

    @NotNull
    public final String getAppId() {
        return this.appId;
    }

    @NotNull
    public final String getAppSecret() {
        return this.appSecret;
    }

    @Nullable
    public final ExtDnsCallback getExtDnsCallback() {
        return this.extDnsCallback;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof AllnetDnsConfig) {
            AllnetDnsConfig allnetDnsConfig = (AllnetDnsConfig) other;
            // Strings compare by value through areEqual, and the callback compares through its own
            // equals.
            if (this.enabled == allnetDnsConfig.enabled && Intrinsics.areEqual(this.region, allnetDnsConfig.region) && Intrinsics.areEqual(this.appId, allnetDnsConfig.appId) && Intrinsics.areEqual(this.appSecret, allnetDnsConfig.appSecret) && Intrinsics.areEqual(this.extDnsCallback, allnetDnsConfig.extDnsCallback)) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        boolean enabledL = this.enabled;
        // The flag seeds the hash as 1 or 0, then each field folds in as 31 * result + its hash,
        // with a null field adding 0. For example, enabled=true starts at 1, so the next step is
        // 31 + region.hashCode().
        int result = enabledL ? 1 : 0;
        result = 31 * result + ((region == null) ? 0 : region.hashCode());
        result = 31 * result + ((appId == null) ? 0 : appId.hashCode());
        result = 31 * result + ((appSecret == null) ? 0 : appSecret.hashCode());

        return 31 * result + ((extDnsCallback == null) ? 0 : extDnsCallback.hashCode());
    }

    @NotNull
    @Override
    public String toString() {
        // The callback prints through its own toString, or as null when absent.
        return "AllnetDnsConfig(enable=" + this.enabled + ", region=" + this.region + ", appId=" + this.appId + ", appSecret=" + this.appSecret + ", extDnsCallback=" + this.extDnsCallback + ')';

    }
}
