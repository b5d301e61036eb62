package app.cloudconfig.adapter

import app.cloudconfig.adapter.api.ConfigStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigItem

/**
 * Every callback is a no-op, so a subclass overrides only the events it needs.
 */
open class EmptyConfigStateListener : ConfigStateListener {
    override fun addStateListener(stateListener: ConfigStateListener) {}

    override fun onConfigsLoaded(configIdList: List<ConfigItem>) {}
    override fun onError(type: Int, configId: String, version: Int, throwable: Throwable?) {
    }

    override fun onSuccess(type: Int, configId: String, version: Int) {}
    override fun onConfigDeleted(configId: String) {}
    override fun onConfigIdsChanged(configIdList: MutableList<String>) {}
    override fun onStateChanged(type: Int, configId: String/*字符串类型的config ID*/, version: Int) {
    }
}
