package app.cloudconfig.net;

import org.jetbrains.annotations.NotNull;

// An HTTP GET of the cloud config client: its URL and timeouts in milliseconds.
public final class ExecRequest {
    private final String url;
    private final int connectTimeout;
    private final int readTimeout;

    private ExecRequest(Builder builder) {
        this.url = builder.url;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    @NotNull
    public final String getUrl() {
        return url;
    }

    public final int getConnectTimeout() {
        return connectTimeout;
    }

    public final int getReadTimeout() {
        return readTimeout;
    }

    public static final class Builder {
        private String url = "";
        private int connectTimeout;
        private int readTimeout;

        public final Builder url(@NotNull String url) {
            this.url = url;
            return this;
        }

        /** A write timeout has no use in a GET over HttpURLConnection, so it is not kept. */
        public final Builder timeout(int connectTimeout, int readTimeout, int writeTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            return this;
        }

        @NotNull
        public final ExecRequest build() {
            return new ExecRequest(this);
        }
    }
}
