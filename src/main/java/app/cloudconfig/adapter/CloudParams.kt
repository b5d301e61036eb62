package app.cloudconfig.adapter

import android.os.Build

/** The app and device conditions a config check is matched against (sent as its SystemCondition). */
data class CloudParams(
    val packageName: String,
    val region: String,
    val model: String,
    val androidVersion: Int,
    val platform: String,
    val channelId: String,
    val romVersion: String = "",
    val appVersion: Int = 0,
    val customParams: Map<String, String> = emptyMap(),
    val osVersion: String = Build.VERSION.RELEASE.orEmpty(),
    val brand: String = Build.BRAND.orEmpty(),
    val deviceType: String = Build.DEVICE.orEmpty()
) {
    /**
     * The area code is the region value itself. There is no separate field behind it.
     */
    fun getAreaCode() = region

    /** The conditions sent with a check made at the given product version: the same for every version. */
    fun forSdkVersion(sdkVersion: Int) = this
}
