/*
 * Runs the first action and then the second on the calling thread. If the first throws, the second
 * never runs.
 */
package app.httpdns2

internal class RunBothActionsTask(
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit
) : Runnable {
    override fun run() {
        firstAction.invoke()
        secondAction.invoke()
    }

}
