/*
 * Runs a cloud config ExecRequest on one client kept for the dispatcher's lifetime. The URL and
 * each header are copied onto a request, the call runs synchronously, and the status code, the
 * response headers and the whole body come back as an ExecResponse.
 */
package com.heytap.nearx.tap;

import app.cloudconfig.net.ExecRequest;
import app.cloudconfig.net.ExecResponse;
import app.common.Components.RequestDispatcher;

import com.heytap.nearx.okhttp3.OkHttpClient;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the cloud config client's requests on the library's HTTP stack.
 */
public final class HttpRequestDispatcher implements RequestDispatcher {
    private final OkHttpClient client = new OkHttpClient.Builder().build();

    @Override
    public ExecResponse doRequest(ExecRequest request) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The body bytes are read inside try-with-resources, before the response closes. A missing
        // body gives null bytes.
        try (Response response = client.newCall(builder.build()).execute()) {
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            return new ExecResponse(response.code, null, headers, response.body == null ? null : response.body.bytes());
        }
    }
}
