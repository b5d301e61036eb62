package app.cloudconfig.adapter;

// The config server environment a client works against: release or test.
public enum Env {
    RELEASE,
    TEST;

    public boolean isDebug() {
        return this == TEST;
    }

    /** The base URL of the environment's config server: the system property cloudconfig.host.<env>, "" when unset. */
    public String hostUrl() {
        // For example, TEST reads the property cloudconfig.host.TEST; the enum name is upper case.
        return System.getProperty("cloudconfig.host." + name(), "");
    }
}
