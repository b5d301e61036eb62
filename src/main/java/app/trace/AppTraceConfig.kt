package app.trace

/** Whether calls are traced, and the code of the trace cloud config. */
class AppTraceConfig @JvmOverloads constructor(val isEnabled: Boolean = false, val configCode: String = "")
