/*
 * Derives a per-process preference name by finding the current process name through its pid in
 * ActivityManager's running processes. The text after the first ":" becomes a suffix, with any
 * further colons turned into underscores. That suffix is appended to a fixed base and the app id
 * suffix. The process name and the preference name are each resolved lazily once, while the suffix
 * getter re-derives from the cached process name on every access.
 */
package app.process

import android.app.ActivityManager
import android.content.Context
import app.common.Logger
import app.net.util.NetUtil

/**
 * 支持按进程名使用不同的preference名
 */
class ProcessPrefs(
    val context: Context, val logger: Logger?, appIdSuffix: String) {
    private val logTag = "properties"

    private val prefBase = "pref_net_okhttp_v2"

    /**
     * For example, appIdSuffix "_x" with process "com.a:push" gives "pref_net_okhttp_v2_x_push",
     * and a main process gives "pref_net_okhttp_v2_x".
     */
    val prefName by lazy {
        "${prefBase}${if (processSuffix != null) appIdSuffix + "_" + processSuffix else appIdSuffix}"
    }
    val processName by lazy {
        val result = findRunningProcessName(context)
        logger?.info(logTag, "buildProperties process($result)")
        result
    }
    /**
     * 获取进程名后缀
     */
    val processSuffix: String?
        get() {
            // A null process name or one without ":" gives an index of -1, unless NetUtil.intOrZero
            // maps null to something else. Only index > 0 yields a suffix.
            val index = NetUtil.intOrZero(processName?.indexOf(":"))
            var result: String? = null
            if (index > 0) {
                // For "com.a:b:c" the suffix is "b_c".
                result = processName!!.substring(index + 1).replace(Regex(":"), "_")
                logger?.info(logTag, "buildProperties processFlag ($result)")
            }
            return result
        }

    /**
     * 查询进程名
     */
    private fun findRunningProcessName(context: Context): String? {
        val pid = android.os.Process.myPid()
        // Any thrown error, including a missing or wrongly typed service, is swallowed, and the
        // method falls through to null.
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningApps = am.runningAppProcesses
            if (runningApps != null) {
                for (procInfo in runningApps) {
                    if (procInfo.pid == pid) {
                        return procInfo.processName
                    }
                }
            }
        } catch (t: Throwable) {
        }
        return null
    }
}
