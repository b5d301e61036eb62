package app.cloudconfig.core.adapter.log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs the steps of loading one config (0 download, 1 verify, 2 unpack, 3 check, 4 done, -101 bad
 * signature) and its failure; the error code is the step it failed at.
 */
public final class ConfigLogger {
    private final String configCode;
    private final Function1<? super String, Unit> log;
    private int step = -1;
    private boolean success;

    public ConfigLogger(@NotNull String configCode, @NotNull Function1<? super String, Unit> log) {
        Intrinsics.checkParameterIsNotNull(configCode, "configCode");
        Intrinsics.checkParameterIsNotNull(log, "log");
        this.configCode = configCode;
        this.log = log;
    }

    public static void onStep$default(ConfigLogger logger, int step, String path, int mask, Object marker) {
        logger.onStep(step, (mask & 2) != 0 ? null : path);
    }

    public final void onStep(int step, @Nullable String path) {
        this.step = step;
        this.success = step == 4;
        log.invoke("config[" + configCode + "] step " + step + (path != null ? ": " + path : ""));
    }

    public final void onError(@NotNull Throwable throwable) {
        this.success = false;
        log.invoke("config[" + configCode + "] failed at step " + step + ": " + throwable);
    }

    public final boolean isSuccess() {
        return success;
    }

    public final int getErrorCode() {
        return step;
    }
}
