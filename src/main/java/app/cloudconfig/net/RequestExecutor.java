/*
 * Turns a request into an ExecResponse. The default executor opens an HttpURLConnection to the
 * request URL and applies the timeouts and headers. It reads the body only for 2xx codes, flattens
 * the response headers, and disconnects in a finally block.
 */
package app.cloudconfig.net;

import com.heytap.nearx.cloudconfig.bean.IoUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

// Runs the cloud config client's HTTP requests; the default one is a GET over HttpURLConnection.
public interface RequestExecutor {
    ExecResponse execute(ExecRequest request) throws IOException, TimeoutException;

    static RequestExecutor defaultClient() {
        return request -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            try {
                connection.setConnectTimeout(request.getConnectTimeout());
                connection.setReadTimeout(request.getReadTimeout());
                request.getHeaders().forEach(connection::setRequestProperty);
                // getResponseCode sends the request and waits for the status line within the
                // timeouts set above, so they must be applied before this call.
                int code = connection.getResponseCode();
                byte[] body = code / 100 == 2 ? IoUtil.bufferSource(IoUtil.streamSource(connection.getInputStream())).readByteArray() : null;
                Map<String, String> headers = new HashMap<>();
                // HttpURLConnection gives the status line under a null key, which is skipped.
                // Repeated headers are joined, so two values a and b become "a,b".
                connection.getHeaderFields().forEach((name, values) -> {
                    if (name != null) headers.put(name, String.join(",", values));
                });
                return new ExecResponse(code, connection.getResponseMessage(), headers, body);
            } finally {
                connection.disconnect();
            }
        };
    }
}
