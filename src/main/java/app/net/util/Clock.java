package app.net.util;

import android.os.SystemClock;

/**
 * Time source of the DNS caches: wall-clock milliseconds for expiry and failure marks.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Not wall-clock: unaffected by clock changes and paused in deep sleep.
     */
    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
