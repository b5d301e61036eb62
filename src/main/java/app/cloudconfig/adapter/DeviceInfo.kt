package app.cloudconfig.adapter

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

/** What a client knows of the device: model, SDK level, ROM build and the current network type. */
class DeviceInfo(context: Context?) {
    /**
     * Build values are read once, when the instance is made; null fields become "".
     */
    val model: String = Build.MODEL.orEmpty()
    val sdkInt: Int = Build.VERSION.SDK_INT
    val romVersion: String = Build.DISPLAY.orEmpty()

    /** "WIFI", "UNKNOWN" when there is no connected network, else the network's type name (e.g. "MOBILE"). */
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String {
        // A missing ConnectivityManager counts the same as no connected network.
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> "UNKNOWN"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            else -> info.typeName ?: "UNKNOWN"
        }
    }

    companion object {
        /**
         * The shared instance holds no context, so getNetworkType takes one with each call.
         */
        @JvmField
        val instance = DeviceInfo(null)
    }
}
