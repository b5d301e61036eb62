package app.cloudconfig.net;

// Tells a client whether it may use the network; the default says yes, leaving a failed request to fail the check.
public interface NetworkCallback {
    /**
     * A single shared lambda, so defaultCallback() always returns this same instance.
     */
    NetworkCallback DEFAULT = () -> true;

    boolean isNetworkAvailable();

    static NetworkCallback defaultCallback() {
        return DEFAULT;
    }
}
