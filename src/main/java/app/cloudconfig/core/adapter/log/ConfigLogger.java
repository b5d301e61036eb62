/*
 * A loader calls onStep as it moves through a config's steps and onError when one fails. Both
 * update the same step and success fields, which getErrorCode, isSuccess and toEventMap read
 * afterwards, so the event map reflects the last step reached. Loggers from the public constructor
 * have no listener and a zero sample ratio, so they only write text through log.
 */
package app.cloudconfig.core.adapter.log;

import android.content.Context;

import app.cloudconfig.adapter.DeviceInfo;
import app.cloudconfig.adapter.api.CloudConfigContract;
import app.cloudconfig.adapter.api.ConfigStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs the steps of loading one config (0 download, 1 verify, 2 unpack, 3 check, 4 done, -101 bad
 * signature) and its failure; the error code is the step it failed at, unless one is set. A logger
 * made by {@link Companion#create} also tells the state listener of each step, and gives a sampled
 * statistics event of the load.
 */
public final class ConfigLogger {
    public static final Companion Companion = new Companion();

    private final String configCode;
    private final Function1<? super String, Unit> log;
    /**
     * Until the first onStep, the error code is -1.
     */
    private int step = -1;
    private boolean success;
    @Nullable
    private String errorMessage;
    @Nullable
    private ConfigStateListener stateListener;
    private int sampleRatio;
    private String productId = "";
    private int type;
    private int version;
    private String region = "";
    private String areaCode = "";

    public ConfigLogger(@NotNull String configCode, @NotNull Function1<? super String, Unit> log) {
        Intrinsics.checkParameterIsNotNull(configCode, "configCode");
        Intrinsics.checkParameterIsNotNull(log, "log");
        this.configCode = configCode;
        this.log = log;
    }

    /**
     * Bit 2 of mask means the path was left out, so it is passed as null.
     */
    public static void onStep$default(ConfigLogger logger, int step, String path, int mask, Object marker) {
        logger.onStep(step, (mask & 2) != 0 ? null : path);
    }

    public final void onStep(int step, @Nullable String path) {
        this.step = step;
        // Success is true only while the last step is 4; a later step or onError clears it.
        this.success = step == 4;
        log.invoke("config[" + configCode + "] step " + step + (path != null ? ": " + path : ""));
        if (stateListener == null) {
            return;
        }
        if (step == 4) {
            // The config type goes in as the listener's first argument, and a missing path is sent
            // as an empty string.
            stateListener.onConfigUpdated(type, configCode, version, path != null ? path : "");
        } else {
            stateListener.onConfigLoading(type, configCode, step);
        }
    }

    public final void onError(@NotNull Throwable throwable) {
        this.success = false;
        // The message is the throwable's toString, which holds its class name and message.
        this.errorMessage = throwable.toString();
        log.invoke("config[" + configCode + "] failed at step " + step + ": " + throwable);
    }

    public final boolean isSuccess() {
        return success;
    }

    public final int getErrorCode() {
        return step;
    }

    /**
     * This overwrites the step itself, so a later onStep replaces the set code with that step.
     */
    public final void setErrorCode(int errorCode) {
        this.step = errorCode;
    }

    @Nullable
    public final String getErrorMessage() {
        return errorMessage;
    }

    /** The load as a statistics event, for one load in 100 / sample ratio; null for the others. */
    @Nullable
    public final Map<String, String> toEventMap(@NotNull Context context) {
        // With a ratio of 10, nextInt gives 0..99 and only 0..9 pass, about one load in ten; a
        // ratio of 100 or more passes every load, and 0 or less passes none.
        if (new Random().nextInt(100) >= sampleRatio) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put("product_id", productId);
        map.put("config_code", configCode);
        map.put("config_type", String.valueOf(type));
        map.put("config_version", String.valueOf(version));
        map.put("step", String.valueOf(step));
        map.put("success", String.valueOf(success));
        // With no error this holds the text "null".
        map.put("error_message", String.valueOf(errorMessage));
        map.put("region", region);
        map.put("area_code", areaCode);
        // The network type is read when the map is built, not when the config loaded.
        map.put("net_type", DeviceInfo.instance.getNetworkType(context));
        return map;
    }

    public static final class Companion {
        private Companion() {
        }

        /** A logger of loading version of config configCode (type 1..3) of productId. */
        @NotNull
        public final ConfigLogger create(int sampleRatio, @NotNull String productId, @NotNull String configCode, int type, int version,
                                         @NotNull String region, @NotNull String areaCode, @NotNull CloudConfigContract controller,
                                         @NotNull ConfigStateListener stateListener, @NotNull Function1<? super String, Unit> log) {
            ConfigLogger logger = new ConfigLogger(configCode, log);
            logger.sampleRatio = sampleRatio;
            logger.productId = productId;
            logger.type = type;
            logger.version = version;
            logger.region = region;
            logger.areaCode = areaCode;
            // The listener set here is what makes onStep report each step.
            logger.stateListener = stateListener;
            return logger;
        }
    }
}
