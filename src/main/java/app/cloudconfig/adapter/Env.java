package app.cloudconfig.adapter;

// The config server environment a client works against: release or test.
public enum Env {
    RELEASE,
    TEST
}
