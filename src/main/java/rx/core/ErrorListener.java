/*
 * Receives a stream error; operators forward errors only to subscribers implementing it.
 */
package rx.core;

import org.jetbrains.annotations.NotNull;

public interface ErrorListener {
    public void onError(@NotNull Throwable e);
}
