/*
 * A Builder collects the URL, the headers and the connect and read timeouts. build copies these
 * fields into a request that is read through getters, and one builder can build several requests.
 */
package app.cloudconfig.net;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

// An HTTP GET of the cloud config client: its URL, headers and timeouts in milliseconds.
public final class ExecRequest {
    private final String url;
    private final int connectTimeout;
    private final int readTimeout;
    private final Map<String, String> headers;

    private ExecRequest(Builder builder) {
        this.url = builder.url;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        // The request keeps the builder's own map, so headers added to the builder after build
        // show in it too.
        this.headers = builder.headers;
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

    @NotNull
    public final Map<String, String> getHeaders() {
        return headers;
    }

    public static final class Builder {
        /**
         * Calling build without calling url gives a request with an empty URL.
         */
        private String url = "";
        /**
         * Both timeouts stay 0 unless timeout is called.
         */
        private int connectTimeout;
        private int readTimeout;
        /**
         * A LinkedHashMap keeps headers in the order they were added; adding a name again replaces
         * its value but keeps its first place.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        public final Builder url(@NotNull String url) {
            this.url = url;
            return this;
        }

        public final Builder addHeader(@NotNull String name, @NotNull String value) {
            headers.put(name, value);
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
