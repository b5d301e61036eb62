package app.cloudconfig.net;

import org.jetbrains.annotations.Nullable;

// The answer to an ExecRequest: its HTTP status and body.
public final class ExecResponse {
    private final int code;
    @Nullable
    private final byte[] body;

    public ExecResponse(int code, @Nullable byte[] body) {
        this.code = code;
        this.body = body;
    }

    public final boolean isSuccess() {
        return code / 100 == 2;
    }

    @Nullable
    public final byte[] getBody() {
        return body;
    }
}
