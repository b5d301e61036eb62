package app.net.core.model;

/** The network a request is bound to; DEFAULT is the system's. */
public enum NetworkType {
    /**
     * The only value, so every request uses the system network.
     */
    DEFAULT
}
