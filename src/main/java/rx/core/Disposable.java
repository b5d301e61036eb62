/*
 * Single-method handle for ending a subscription; subscribeObserver returns one per call.
 */
package rx.core;

public interface Disposable {
    public void dispose();
}
