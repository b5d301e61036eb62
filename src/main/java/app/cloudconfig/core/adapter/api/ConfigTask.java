package app.cloudconfig.core.adapter.api;

// One step of loading a config (read, download, unpack); execute returns its result.
public interface ConfigTask {
    /**
     * Returns Object, so each step fixes the type of its result.
     */
    Object execute();
}
