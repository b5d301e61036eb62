/*
 * Sends the cloud config check-update request and turns the reply into a response object.
 * checkUpdate builds the request from the product id and the device conditions for a given SDK
 * version. postCheckUpdate encodes the request into the URL, runs it through the RequestExecutor
 * and decodes the reply. Failed replies, I/O errors and timeouts are logged and produce a response
 * that carries an error code and no items, instead of an exception.
 */
package app.cloudconfig.update;

import app.common.Logger;
import app.cloudconfig.adapter.CloudParams;
import java.util.Base64;
import app.cloudconfig.net.ExecRequest;
import app.cloudconfig.net.ExecResponse;
import app.cloudconfig.net.RequestExecutor;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse;
import com.heytap.nearx.cloudconfig.bean.SystemCondition;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kotlin.collections.CollectionsKt;
import okio.ByteString;

import org.jetbrains.annotations.NotNull;

/**
 * DESC： 配置 update 请求
 */
public final class UpdateRequester {

    /**
     * Executor that performs the HTTP request; the same instance is given to the update checker.
     */
    private final RequestExecutor client;

    private final CloudParams matchConditions;

    private final String productId;

    private final Logger logger;

    public UpdateRequester(@NotNull RequestExecutor client, @NotNull Logger logger, @NotNull String productId, @NotNull CloudParams matchConditions) {
        this.client = client;
        this.logger = logger;
        this.productId = productId;
        this.matchConditions = matchConditions;
    }

    /**
     * Returns the decoded reply only for a successful response that has a body; every other
     * outcome covered here falls through to the fallback response at the end.
     */
    private final CheckUpdateConfigResponse postCheckUpdate(String checkUpdateUrl, CheckUpdateConfigRequest request) {
        // the protobuf body is gzipped and sent url-safe base64 encoded as a query parameter
        String bodyEncodeResult = Base64.getUrlEncoder().encodeToString(com.heytap.nearx.cloudconfig.bean.IoUtil.compress(CheckUpdateConfigRequest.ADAPTER.encode(request)));
        String url = buildRequestUrl(checkUpdateUrl, bodyEncodeResult);
        ExecRequest.Builder builder = new ExecRequest.Builder();
        builder.url(url);
        // The product id is also sent as a header, with an empty value when it is null.
        String product_id = request.getProduct_id();
        builder.addHeader("cloud_conf_product_id", product_id != null ? product_id : "");
        builder.timeout(TIMEOUT, TIMEOUT, -1);
        ExecRequest execRequest = builder.build();
        ExecResponse execResponse = null;
        try {
            execResponse = client.execute(execRequest);
            // A failed status or a missing body is logged with the code, reason, headers and body
            // text, and control then falls through to the fallback below.
            if (!execResponse.isSuccess() || execResponse.getBody() == null) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("url: ").append(execRequest.getUrl()).append(
                        " , request: ").append(request).append(
                        " \n error response: code[").append(execResponse.getCode()).append("]").append(
                        ", reason: ").append(execResponse.getMessage()).append(", \n header[").append(
                        execResponse.getHeaders()).append("],\n body:[").append(
                        null != execResponse.getBody() ? new String(execResponse.getBody(), kotlin.text.Charsets.UTF_8) : null)
                        .append("] ");
                logError(errorMsg, REQUEST_KEY);

            } else {
                // The body is decompressed before decoding, matching the compression applied to
                // the request; an IOException from decoding is caught below like a network error.
                CheckUpdateConfigResponse result = CheckUpdateConfigResponse.ADAPTER.decode(com.heytap.nearx.cloudconfig.bean.IoUtil.decompress(execResponse.getBody()));
                logInfo("url: " + execRequest.getUrl() + " \n request: " + request + " \n response: " + result, REQUEST_KEY);
                return result;
            }
        } catch (IOException e) {
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("url: ").append(execRequest.getUrl()).append(
                    " , request: ").append(request).append(
                    " \n error :").append(e).append(" ");
            logError(errMsg, REQUEST_KEY);
        } catch (TimeoutException e) {
            StringBuilder errMsg = new StringBuilder();
            errMsg.append("url: ").append(execRequest.getUrl()).append(
                    " , request: ").append(request).append(
                    " \n error :").append(e).append("  ");
            logError(errMsg, REQUEST_KEY);
        }
        // Fallback response with no items. It keeps the response code when a response arrived, for
        // example 500, or 200 when decoding failed. It uses -1 when execute threw before
        // returning.
        CheckUpdateConfigResponse response = new CheckUpdateConfigResponse(null != execResponse ? execResponse.getCode() : -1, CollectionsKt.emptyList(), null, ByteString.EMPTY);
        return response;
    }


    @NotNull
    private final String buildRequestUrl(@NotNull String checkUpdateUrl, String encodedBody) {
        StringBuilder params = new StringBuilder();
        params.append(checkUpdateUrl.contains("?") ? checkUpdateUrl + '&' : checkUpdateUrl + '?');
        params.append("body=").append(encodedBody).append('&').append("cloudConfigVersion=").append("2.3.2.1");
        return params.toString();
    }

    private final void logInfo(@NotNull Object msg, String tag) {
        Logger.info$default(
                logger,
                tag,
                msg.toString(),
                null,
                null,
                12,
                null
        );
    }


    @NotNull
    public final CheckUpdateConfigResponse checkUpdate(
            @NotNull String checkUpdateUrl,
            @NotNull List<CheckUpdateConfigItem> items,
            int sdkVersion) {
        // Conditions are first adjusted for the given SDK version, and the request is built from
        // the params this returns, not directly from the stored matchConditions.
        CloudParams cloudParams = matchConditions.forSdkVersion(sdkVersion);

        // The request carries the items, the product id, a SystemCondition filled field by field
        // from those params, the custom params and empty extra bytes.
        return postCheckUpdate(checkUpdateUrl, new CheckUpdateConfigRequest(
                items,
                productId,
                new SystemCondition(
                        cloudParams.getRegion(),
                        cloudParams.getAndroidVersion(),
                        cloudParams.getRomVersion(),
                        cloudParams.getOsVersion(),
                        cloudParams.getModel(),
                        cloudParams.getBrand(),
                        cloudParams.getAppVersion(),
                        cloudParams.getPackageName(),
                        cloudParams.getChannelId(),
                        cloudParams.getPlatform(),
                        cloudParams.getDeviceType(),
                        ByteString.EMPTY
                ),
                cloudParams.getCustomParams(),
                ByteString.EMPTY
        ));
    }


    /**
     * Same as logInfo but at error level; each failure branch in postCheckUpdate uses it.
     */
    private final void logError(@NotNull Object msg, String tag) {
        Logger.error$default(
                logger,
                tag,
                msg.toString(),
                null, null,
                12,
                null
        );
    }

    /**
     * Log tag for every request log line written by this class.
     */
    private static final String REQUEST_KEY = "Request";

    /**
     * Passed as both of the first two timeout values of each request.
     */
    private static final int TIMEOUT = 10000;

}
