package com.heytap.nearx.tap

import app.common.model.RequestExtra
import com.heytap.nearx.okhttp3.Request

/** Per-request switches read from the request's tag. */
class RequestUtil {
    companion object {
        /**
         * HTTP DNS is on unless a RequestExtra tag turns it off.
         */
        fun isHttpDnsEnabled(request: Request): Boolean = request.tag(RequestExtra::class.java)?.useHttpDns ?: true
    }
}
