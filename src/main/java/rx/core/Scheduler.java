/*
 * Chooses where work runs: a main-thread scheduler dispatches actions to the Android main looper,
 * and a worker scheduler hands them to a shared pool of five threads. Observable operators call
 * getDispatcher and pass each value delivery to dispatch. The main-thread dispatcher is built
 * lazily per scheduler instance. The companion exposes the single worker scheduler and direct
 * submission to the pool.
 */
package rx.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class Scheduler {

    private Scheduler(boolean isMain) {
        this.isMain = isMain;
        // Kotlin's default lazy is synchronized, so the dispatcher and its Handler are built once,
        // on the first main-thread dispatch.
        mainThreadDispatcher = LazyKt.lazy(MainThreadDispatcherFactory.INSTANCE);
    }

    Scheduler(boolean isMain, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of the mask forces isMain to false, which makes io below a worker scheduler.
        this((mask & 1) != 0 ? false : isMain);
    }

    // 메인 스레드라면 true
    private final boolean isMain;

    public static final class SchedulerCompanion {
        private SchedulerCompanion() {
        }

        public SchedulerCompanion(DefaultConstructorMarker marker) {
            this();
        }

        @JvmStatic
        @NotNull
        public final Scheduler getIoScheduler() {
            return Scheduler.getIo();
        }

        public final void execute(@NotNull Runnable task) {
            Intrinsics.checkParameterIsNotNull(task, "task");
            // Shares the same five threads as worker dispatch, so these tasks compete with stream
            // deliveries.
            Scheduler.getIoExecutor().execute(task);
        }
    }

    private final Lazy mainThreadDispatcher;

    /********
     * UiThread redirect dispatcher
     ********/

    public static final class MainThreadDispatcher implements Dispatcher {
        /**
         * Bound to the main looper regardless of the thread that builds the dispatcher.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void dispatch(@NotNull final Runnable action) {
            Intrinsics.checkParameterIsNotNull(action, "action");
            // On the main thread the action runs inline and finishes before dispatch returns,
            // ahead of actions already posted; from any other thread it is queued and runs later.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                action.run();
            } else {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        action.run();
                    }
                });
            }
        }
    }

    private final MainThreadDispatcher getMainThread() {
        return (MainThreadDispatcher) mainThreadDispatcher.getValue();
    }


    /********
     * Worker thread pool executor
     ********/

    private static ExecutorService ioExecutor
            = Executors.newFixedThreadPool(5);

    public static final ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    /**
     * Mask 1 selects the default isMain, false, so io dispatches to the pool.
     */
    private static final Scheduler io = new Scheduler(false, 1, null);

    // a main-thread scheduler is created here but not kept
    static {
        new Scheduler(true);
    }

    public static final Scheduler getIo() {
        return io;
    }

    public interface Dispatcher {
        void dispatch(@NotNull Runnable action);
    }

    public static final class ExecutorDispatcher implements Dispatcher {
        public ExecutorDispatcher(@NotNull Executor executor) {
            Intrinsics.checkParameterIsNotNull(executor, "executor");
            this.executor = executor;
        }

        private final Executor executor;

        @Override
        public void dispatch(@NotNull Runnable action) {
            Intrinsics.checkParameterIsNotNull(action, "action");
            executor.execute(action);
        }
    }

    @NotNull
    public final Dispatcher getDispatcher() {
        if (isMain) {
            return getMainThread();
        } else {
            ExecutorService executorService = ioExecutor;
            Intrinsics.checkExpressionValueIsNotNull(executorService, "ioExecutor");
            // A new wrapper is made on every call, but all wrappers feed the one shared pool.
            return new ExecutorDispatcher(executorService);
        }
    }

    /**
     * Shared companion instance exposing getIoScheduler and execute.
     */
    public static final SchedulerCompanion companion = new SchedulerCompanion(null);
}
