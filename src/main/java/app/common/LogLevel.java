package app.common;

/**
 * Levels of {@link Logger}, lowest first.
 */
public enum LogLevel {
    /**
     * Ordinals 0 to 4 line up with android.util.Log's VERBOSE to ERROR, which Logger relies on, so
     * this order must be kept.
     */
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR
}
