/*
 * A no-op ConfigStateListener: every callback does nothing, and the class is open so a subclass
 * can override only the events it needs.
 */
package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigItem

open class EmptyConfigStateListener : ConfigStateListener {
    /**
     * The passed listener is dropped, so nothing registered here ever receives events.
     */
    override fun addStateListener(stateListener: ConfigStateListener) {}

    override fun onCacheConfigLoaded(configList: List<ConfigItem>) {}
    override fun onConfigLoadFailed(pid: Int, configId: String, error: Int, throwable: Throwable?) {
    }

    override fun onConfigUpdated(pid: Int, configId: String, version: Int, newPath: String) {}
    override fun onHardCodeLoaded(configList: List<ConfigItem>) {}
    override fun onConfigBuild(configIdList: List<String>) {}
    override fun onConfigNewVersion(configType: Int, configId: String/*字符串类型的config ID*/, networkType: Int) {
    }
    override fun onNetworkChanged(networkType: String) {}
    override fun onConfigVersionChecking(configId: String) {}
    override fun onConfigLoading(pid: Int, configId: String, progress: Int) {}
}
