/*
 * Drops messages below a fixed minimum level and lets an optional hook consume the rest. It prints
 * what is left to android.util.Log under the logger's own tag. Every public method, the static
 * default-argument forms included, ends in the private log method.
 */
package app.common;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The library's logger: messages at or above its level go to android.util.Log under its tag,
 * unless the hook takes them.
 */
public class Logger {
    /**
     * The minimum level; a message whose ordinal is lower is dropped before the hook sees it.
     */
    private final LogLevel level;
    private final String tag;
    /**
     * Can be replaced at any time through setLogHook; null means every message at or above the
     * level is printed.
     */
    @Nullable
    private LogHook logHook;

    public interface LogHook {
        /** Returns true when the message is consumed and must not be printed. */
        boolean doHook(@NotNull LogLevel level, @NotNull String tag, @NotNull String msg, @Nullable Throwable throwable);
    }

    public Logger(@NotNull LogLevel level) {
        this(level, "HttpNet");
    }

    public Logger(@NotNull LogLevel level, @NotNull String tag) {
        this.level = level;
        this.tag = tag;
    }

    public final void setLogHook(@Nullable LogHook logHook) {
        this.logHook = logHook;
    }

    /**
     * The tag given here is only a prefix in the printed text; the Android tag stays the one
     * passed to the constructor.
     */
    public final void verbose(@NotNull String tag, @NotNull String msg) {
        log(LogLevel.LEVEL_VERBOSE, tag, msg, null);
    }

    public final void debug(@NotNull String tag, @NotNull String msg) {
        log(LogLevel.LEVEL_DEBUG, tag, msg, null);
    }

    public final void info(@NotNull String tag, @NotNull String msg) {
        log(LogLevel.LEVEL_INFO, tag, msg, null);
    }

    public final void warn(@NotNull String tag, @NotNull String msg) {
        log(LogLevel.LEVEL_WARNING, tag, msg, null);
    }

    public final void warn(@NotNull String tag, @NotNull String msg, @Nullable Throwable throwable) {
        log(LogLevel.LEVEL_WARNING, tag, msg, throwable);
    }

    public final void error(@NotNull String tag, @NotNull String msg) {
        log(LogLevel.LEVEL_ERROR, tag, msg, null);
    }

    public final void error(@NotNull String tag, @NotNull String msg, @Nullable Throwable throwable) {
        log(LogLevel.LEVEL_ERROR, tag, msg, throwable);
    }

    // Java callers' default-argument forms: the throwable and the extra string are optional.
    public static void verbose$default(Logger logger, String tag, String msg, Throwable throwable, String extra, int mask, Object marker) {
        // The extra string, mask and marker are ignored; only the throwable is passed on, and a
        // null one logs the message alone.
        logger.log(LogLevel.LEVEL_VERBOSE, tag, msg, throwable);
    }

    public static void debug$default(Logger logger, String tag, String msg, Throwable throwable, String extra, int mask, Object marker) {
        logger.log(LogLevel.LEVEL_DEBUG, tag, msg, throwable);
    }

    public static void info$default(Logger logger, String tag, String msg, Throwable throwable, String extra, int mask, Object marker) {
        logger.log(LogLevel.LEVEL_INFO, tag, msg, throwable);
    }

    public static void warn$default(Logger logger, String tag, String msg, Throwable throwable, String extra, int mask, Object marker) {
        logger.log(LogLevel.LEVEL_WARNING, tag, msg, throwable);
    }

    public static void error$default(Logger logger, String tag, String msg, Throwable throwable, String extra, int mask, Object marker) {
        logger.log(LogLevel.LEVEL_ERROR, tag, msg, throwable);
    }

    private void log(LogLevel msgLevel, String msgTag, String msg, Throwable throwable) {
        // With level LEVEL_INFO (ordinal 2), a debug call (1) returns here, while a warn call (3)
        // goes on.
        if (msgLevel.ordinal() < level.ordinal()) {
            return;
        }
        // The field is read once into a local, so a concurrent setLogHook cannot change the hook
        // between the null check and the call.
        LogHook hook = logHook;
        // A hook that returns false still lets the message print, so it can watch messages without
        // suppressing them.
        if (hook != null && hook.doHook(msgLevel, msgTag, msg, throwable)) {
            return;
        }
        // VERBOSE..ERROR of android.util.Log follow one another, in the order of LogLevel.
        Log.println(msgLevel.ordinal() + Log.VERBOSE, tag, msgTag + ": " + msg + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable)));
    }
}
