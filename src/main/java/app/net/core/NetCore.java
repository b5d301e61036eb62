package app.net.core;

/** The contracts between the HTTP stack and the center's event consumers. */
public final class NetCore {
    private NetCore() {
    }

    /** Receives a call's events with the call's tags and the event's own arguments. */
    public interface EventReporter {
        /**
         * The count and meaning of args depend on kind; tags reads the call's request tags.
         */
        void report(ErrorKind kind, TagProvider tags, Object... args);
    }

    /** Reads a call's request tags. */
    public interface TagProvider {
        <T> T tag(Class<? extends T> cls);
    }
}
