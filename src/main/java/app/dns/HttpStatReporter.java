/*
 * Logs statistic events through an optional Logger and carries the Context used to read the app's
 * package name and version code. Each event name and its key-value pairs go to the handler as one
 * info line. If no handler is given, nothing happens. The synthetic constructor resolves defaults
 * from a bit mask before it delegates to the main constructor. The two inner suppliers read the
 * package name and version code from the Context when invoked.
 */
package app.dns;

import android.content.Context;

import app.common.Logger;

import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.StatisticCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class HttpStatReporter {
    /**
     * Source for the package name and the PackageManager lookups in both suppliers.
     */
    @NotNull
    private final Context context;
    /**
     * When null, reportEvent does nothing.
     */
    @Nullable
    private final Logger statHandler;

    static {
        // Registers Kotlin reflection metadata for the packageName and versionCode properties,
        // which are read through the lazy suppliers below.
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpStatReporter.class), "packageName", "getPackageName()Ljava/lang/String;"));
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpStatReporter.class), "versionCode", "getVersionCode()I"));
    }

    public HttpStatReporter(@NotNull Context context, int appCode, @Nullable StatisticCallback statCallback, @Nullable Logger statHandler, @NotNull Executor executor) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(executor, "executor");
        this.context = context;
        this.statHandler = statHandler;
        LazyKt.lazy(new HttpStatReporter.PackageNameSupplier());
        LazyKt.lazy(new HttpStatReporter.VersionCodeSupplier());
    }

    @NotNull
    public final Context getContext() {
        return this.context;
    }

    /**
     * Logs under the tag "IPv6 StatHandler", with the pairs shown as a list, for example "event
     * strategy_missed,value [(host, a.com), (strategy, x)]". Mask 12 leaves the throwable and the
     * last string argument at their Kotlin defaults.
     */
    public final void reportEvent(@NotNull String event, @NotNull Pair<String, String>... keyValue) {
        Intrinsics.checkParameterIsNotNull(event, "event");
        Intrinsics.checkParameterIsNotNull(keyValue, "keyValue");
        Logger handler = this.statHandler;
        if (handler != null) {
            Logger.info$default(handler, "IPv6 StatHandler", "event " + event + ",value " + ArraysKt.toList((Object[])keyValue), (Throwable)null, (String)null, 12, (Object)null);
        }

    }

    /**
     * Only bit 16 matters here. With mask 18, for example, a new single-thread executor replaces
     * the argument, and bit 2 is read separately for the app code.
     */
    private static Executor orDefaultExecutor(Executor executor, int mask) {
        if ((mask & 16) != 0) {
            executor = Executors.newSingleThreadExecutor();
            Intrinsics.checkExpressionValueIsNotNull(executor, "Executors.newSingleThreadExecutor()");
        }

        return executor;
    }

    // Bit 2 of the mask selects the default app code, bit 16 a new single-thread executor.
    public HttpStatReporter(Context context, int appCode, StatisticCallback statCallback, Logger statHandler, Executor executor, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? HttpStatHelper.APP_CODE : appCode, statCallback, statHandler, orDefaultExecutor(executor, mask));
    }

    /**
     * Returns the app's own versionCode from PackageManager.
     */
    final class VersionCodeSupplier extends Lambda<Integer> implements Function0<Integer> {
        VersionCodeSupplier() {
            super(0);
        }

        @Override
        public Integer invoke() {
            return this.compute();
        }

        /**
         * Any Throwable from the lookup, such as a package that can't be found, is swallowed and 0
         * is returned.
         */
        public final int compute() {
            int versionCode = 0;

            try {
                versionCode = HttpStatReporter.this.getContext().getPackageManager().getPackageInfo(HttpStatReporter.this.getContext().getPackageName(), 0).versionCode;
            } catch (Throwable ignored) {
                ;
            }

            return versionCode;
        }
    }

    /**
     * Returns the Context's package name each time it is invoked.
     */
    final class PackageNameSupplier extends Lambda<String> implements Function0<String> {
        PackageNameSupplier() {
            super(0);
        }

        @Override
        public String invoke() {
            return this.compute();
        }

        public final String compute() {
            return HttpStatReporter.this.getContext().getPackageName();
        }
    }
}
