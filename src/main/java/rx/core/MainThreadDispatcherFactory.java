/*
 * Zero-argument function that builds a new MainThreadDispatcher on each call. Scheduler hands the
 * shared INSTANCE to a lazy holder, so each scheduler creates its own dispatcher only on first
 * use.
 */
package rx.core;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class MainThreadDispatcherFactory extends Lambda<Scheduler.MainThreadDispatcher> implements Function0<Scheduler.MainThreadDispatcher> {
    public static final MainThreadDispatcherFactory INSTANCE
            = new MainThreadDispatcherFactory();

    MainThreadDispatcherFactory() {
        // Arity 0 matches the Function0 contract.
        super(0);
    }

    @Override
    @NotNull
    public Scheduler.MainThreadDispatcher invoke() {
        return new Scheduler.MainThreadDispatcher();
    }
}
