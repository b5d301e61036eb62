/*
 * Source hook that subscribeObserver runs with each new subscriber; the source pushes values to it
 * through invoke.
 */
package rx.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface OnSubscribe<T> {
    public void subscribe(@NotNull Function1<? super T, Unit> subscriber);
}
