package app.cloudconfig.adapter.api

import com.heytap.nearx.cloudconfig.bean.ConfigItem

/** Hears the states of a client's configs: loaded from disk or assets, checked, new version, loading step, updated, failed. */
interface ConfigStateListener {
    fun addStateListener(stateListener: ConfigStateListener)

    fun onNetworkChanged(networkType: String)

    fun onCacheConfigLoaded(configList: List<ConfigItem>)

    fun onHardCodeLoaded(configList: List<ConfigItem>)

    fun onConfigBuild(configIdList: List<String>)

    fun onConfigVersionChecking(configId: String)

    fun onConfigNewVersion(configType: Int, configId: String, networkType: Int)

    /**
     * As ConfigLogger reports it, progress is the loading step (0 download, 1 verify, 2 unpack, 3
     * check), not a percentage.
     */
    fun onConfigLoading(pid: Int, configId: String, progress: Int)

    fun onConfigLoadFailed(pid: Int, configId: String, error: Int, throwable: Throwable?)

    /**
     * ConfigLogger calls this at step 4 with the loaded path, or "" when it has none.
     */
    fun onConfigUpdated(pid: Int, configId: String, version: Int, newPath: String)
}
