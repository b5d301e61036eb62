/*
 * Combines ErrorListener with a Unit-returning Function1, so one object receives values through
 * invoke and errors through onError.
 */
package rx.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Observer<T> extends ErrorListener, Function1<T, Unit> {
}
