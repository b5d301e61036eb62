package app.cloudconfig.adapter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.cloudconfig.update.CacheDirConfig

/** Tells a client's state listeners of connectivity changes and checks its configs again. */
class NetworkStateReceiver(private val cloudConfig: CloudConfig, private val dirConfig: CacheDirConfig) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Listeners hear every change, even before the cache directory is ready. Update checks
        // wait until it is.
        cloudConfig.getStateListener().onNetworkChanged(DeviceInfo.instance.getNetworkType(context))
        if (dirConfig.isReady()) cloudConfig.checkUpdate()
    }
}
