/*
 * Adapts a value callback and an optional error callback to the Observer interface, and
 * Observable.subscribe wraps user functions in it. When subscribeObserver is asked for immediate
 * disposal it hands over a Disposable through setDisposable. From then on, the first value or
 * error both runs the matching callback and unsubscribes this subscriber.
 */
package rx.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CallbackSubscriber<T> implements Observer<T> {

    private final Function1<T, Unit> onNext;
    private final Function1<Throwable, Unit> onError;

    public CallbackSubscriber(@NotNull Function1<? super T, Unit> subscriber,
                              @Nullable Function1<? super Throwable, Unit> onError) {
        Intrinsics.checkParameterIsNotNull(subscriber, "subscriber");
        this.onNext = (Function1<T, Unit>) subscriber;
        // A null error callback is allowed; an error then only triggers disposal.
        this.onError = (Function1<Throwable, Unit>) onError;
    }

    private Disposable disposable;

    public final void setDisposable(@NotNull Disposable disposable) {
        Intrinsics.checkParameterIsNotNull(disposable, "disposable");
        this.disposable = disposable;
    }

    @Override
    public void onError(@NotNull Throwable e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        if (onError != null) {
            onError.invoke(e);
        }
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public void accept(T t) {
        onNext.invoke(t);
        // Without a disposable the subscriber keeps receiving values; disposal runs only after the
        // callback returns, so an exception from onNext skips it.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public Unit invoke(T t) {
        accept(t);
        return Unit.INSTANCE;
    }
}
