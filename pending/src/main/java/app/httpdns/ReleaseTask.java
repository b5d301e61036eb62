package app.httpdns;

import app.httpdns2.DnsController;

/**
 * Runnable that calls release() on its controller and holds that controller until it runs.
 */
final class ReleaseTask implements Runnable {
    final DnsController owner;

    ReleaseTask(DnsController controller) {
        super();
        this.owner = controller;
    }

    @Override
    public final void run() {
        this.owner.release();
    }
}
