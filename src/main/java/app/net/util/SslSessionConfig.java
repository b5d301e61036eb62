/*
 * Sets the client session cache size and timeout of an SSLContext. On API 20 to 27, when a cache
 * is given, it also installs that Android SSLSessionCache into the context through a hidden
 * method.
 */
package app.net.util;

import android.net.SSLSessionCache;
import android.os.Build;

import java.lang.reflect.Method;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SslSessionConfig {
    public static final SslSessionConfig INSTANCE = new SslSessionConfig();

    private SslSessionConfig() {
    }

    public final void configureSessionCache(@Nullable SSLSessionCache sessionCache, @NotNull SSLContext context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        SSLSessionContext clientSessionContext = context.getClientSessionContext();
        Intrinsics.checkExpressionValueIsNotNull(clientSessionContext, "context.clientSessionContext");
        // Under SSLSessionContext rules, a size of 0 means there is no limit on stored sessions.
        clientSessionContext.setSessionCacheSize(0);
        SSLSessionContext clientSessionContext2 = context.getClientSessionContext();
        Intrinsics.checkExpressionValueIsNotNull(clientSessionContext2, "context.clientSessionContext");
        // The timeout is in seconds, so 604800 is 7 days.
        clientSessionContext2.setSessionTimeout(604800);
        // Without a cache, or on API 19 or lower, or on API 28 and higher, only the two settings
        // above apply.
        if (sessionCache == null || Build.VERSION.SDK_INT <= 19 || Build.VERSION.SDK_INT >= 28) {
            return;
        }
        try {
            // Hidden static SSLSessionCache.install(cache, context), reached by reflection
            Method sslSessionCacheInstall = SSLSessionCache.class.getMethod("install", SSLSessionCache.class, SSLContext.class);
            Intrinsics.checkExpressionValueIsNotNull(sslSessionCacheInstall, "SSLSessionCache::class.j…ss.java\n                )");
            // The method is static, so the receiver is null. Any failure, such as the method being
            // absent, is swallowed and leaves only the settings above.
            sslSessionCacheInstall.invoke(null, sessionCache, context);
        } catch (Throwable th) {
        }
    }
}
