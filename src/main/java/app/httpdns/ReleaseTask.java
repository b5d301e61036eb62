package app.httpdns;

import app.httpdns2.DnsController;

/**
 * Runnable that runs its controller's start-up work (a whitelist refresh when one is due) and
 * holds that controller until it runs.
 */
final class ReleaseTask implements Runnable {
    final DnsController owner;

    ReleaseTask(DnsController controller) {
        super();
        this.owner = controller;
    }

    @Override
    public final void run() {
        this.owner.refreshWhiteList(false, true);
    }
}
