package config.cache;

import app.cloudconfig.core.adapter.api.ConfigTask;

// Runs a config task once, on the first get, and keeps its result.
public abstract class ResultHolder<In, Out> {
    private final ConfigTask task;
    /**
     * Kept apart from result so a null result counts as done and the task is not rerun.
     */
    private boolean done;
    private Out result;

    protected ResultHolder(ConfigTask task) {
        this.task = task;
    }

    @SuppressWarnings("unchecked")
    public final synchronized Out get() {
        if (!done) {
            // If execute throws, done stays false and the next get tries again.
            result = (Out) task.execute();
            done = true;
        }
        return result;
    }
}
