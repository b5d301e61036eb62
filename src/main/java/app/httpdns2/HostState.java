/*
 * Mutable holder for one host's lookup flags, pending and ready, plus the client IP.
 * AllnetHttpDnsLogic reads all three into the callback when a result is reported.
 */
package app.httpdns2;

import org.jetbrains.annotations.Nullable;

public final class HostState {
    private boolean pending;
    private boolean ready;
    @Nullable
    private String clientIp;

    public final boolean getPending() {
        return this.pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    public final boolean getReady() {
        return this.ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    @Nullable
    public final String getClientIp() {
        return this.clientIp;
    }

    public final void setClientIp(@Nullable String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Restores the state of a fresh object: both flags false and clientIp null.
     */
    public final void reset() {
        this.pending = false;
        this.ready = false;
        this.clientIp = null;
    }
}
