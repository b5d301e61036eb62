/*
 * Singleton callback that does nothing when invoked, for places needing a () -> Unit.
 */
package app.httpdns2

internal object EmptyAction : () -> Unit {
    override fun invoke() { return }
}
