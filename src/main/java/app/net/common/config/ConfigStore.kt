package app.net.common.config

import android.content.Context
import app.common.Components.FailureReportSwitch
import app.common.Logger

/** The library's settings for a client; connection-failure reports are on. */
class ConfigStore @JvmOverloads constructor(context: Context, logger: Logger, heyTapId: String? = null) : FailureReportSwitch {
    /**
     * Always true, so connection-failure reports are never switched off here.
     */
    override fun isEnabled() = true
}
