/*
 * Holds one finished HTTP exchange: status code, reason phrase, headers and body, all set once in
 * the constructor and only read after that. isSuccess works out success from the status class.
 */
package app.cloudconfig.net;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The answer to an ExecRequest: its HTTP status, reason, headers and body.
public final class ExecResponse {
    private final int code;
    @Nullable
    private final String message;
    @NotNull
    private final Map<String, String> headers;
    /**
     * The body may be null; the default executor in RequestExecutor leaves it null for every
     * non-2xx status.
     */
    @Nullable
    private final byte[] body;

    public ExecResponse(int code, @Nullable String message, @NotNull Map<String, String> headers, @Nullable byte[] body) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.body = body;
    }

    public final int getCode() {
        return code;
    }

    @Nullable
    public final String getMessage() {
        return message;
    }

    @NotNull
    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final boolean isSuccess() {
        // Integer division keeps the status class: 204 / 100 is 2, so true; 304 / 100 is 3, so
        // false.
        return code / 100 == 2;
    }

    @Nullable
    public final byte[] getBody() {
        return body;
    }
}
