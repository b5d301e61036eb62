package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.DataProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace

/** Watches a config's trace and tells its data provider when the config has been updated (status 101). */
class ConfigStateObserver(
    private val provider: DataProvider<*>,
    private val trace: ConfigTrace,
    private val cloudConfig: CloudConfig,
    private val type: Int,
    private val moduleId: String
) : (ConfigTrace) -> Unit {
    override fun invoke(changed: ConfigTrace) {
        // Only status 101 (updated) is acted on; every other trace change is ignored.
        if (changed.status != 101) return
        cloudConfig.getLogger().debug("ConfigState", "module[$moduleId] of type $type updated to version ${trace.configVersion}")
        // The provider's listeners query again, so observable service calls emit the new data.
        provider.onConfigChanged(trace)
    }
}
