/*
 * Singleton callback that does nothing when invoked, for places needing a () -> Unit.
 */
package app.httpdns2

internal object IdleAction : () -> Unit {
    override fun invoke() { return }
}
