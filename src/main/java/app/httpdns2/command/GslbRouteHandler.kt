package app.httpdns2.command

import android.net.Uri
import app.httpdns2.DnsController
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the commands a server sends in the TAP-GSLB response header, "<key>;<command>[:<arg>],...",
 * for the response's host: refresh_set, set:<unit>, refresh_white, clear_white, force_local,
 * cancel_local. Later requests to the host carry the last key as TAP-GSLB-KEY.
 */
class GslbRouteHandler(private val controller: DnsController) {
    private val keys = ConcurrentHashMap<String, String>()

    fun handleHeader(uri: Uri, value: String) {
        val host = uri.host ?: return
        val key = value.substringBefore(';', "")
        // A value with no ';' has no key and is ignored. A key the host already sent is skipped,
        // so each header's commands run once until the key changes.
        if (key.isEmpty() || keys[host] == key) return
        // The key is stored before any command runs, so it is sent back even if a command throws.
        keys[host] = key
        val settings = controller.dnsSettings
        for (command in value.substringAfter(';').split(',').map { it.trim() }) {
            // A command without ':' gets an empty argument: "set:u1" gives "u1", and "refresh_set"
            // gives "".
            val arg = command.substringAfter(':', "")
            when (command.substringBefore(':')) {
                "refresh_set" -> controller.refreshDnsUnit(host, false)
                "set" -> settings.ioExecutor.execute { controller.tryLocalDnsUnit(host, arg, 0L, "gslb", false) }
                "refresh_white" -> controller.refreshWhiteList(true, false)
                "clear_white" -> controller.clearWhiteList()
                "force_local" -> settings.spConfig.edit().putBoolean("gslb_force_local_dns_$host", true).apply()
                "cancel_local" -> settings.spConfig.edit().remove("gslb_force_local_dns_$host").apply()
                else -> settings.logger.warn("GslbRouteHandler", "unknown command $command")
            }
        }
    }

    /**
     * This stays empty until a response from that host carried a key.
     */
    fun getHeaders(host: String): Map<String, String> = keys[host]?.let { mapOf("TAP-GSLB-KEY" to it) } ?: emptyMap()
}
