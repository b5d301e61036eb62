/*
 * Receives each reported lookup outcome: the app context, the URL, the IP, the host-state flags
 * and the client IP.
 */
package app.httpdns.allnet;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface ExtDnsCallback {
    void onDnsResult(@NotNull Context context, @NotNull String url, @NotNull String ip, boolean pending, boolean ready, @NotNull String clientIp);
}
