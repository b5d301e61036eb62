/*
 * When the tracker declines, the request passes through untouched. Otherwise the call is timed
 * with System.nanoTime, and its URL, status and duration are logged at info; a failure is logged
 * at warn with the exception.
 */
package com.heytap.nearx.okhttp.trace

import app.common.Logger
import app.env.AppEnvironment
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.Response

/** Traces the calls its tracker samples: each one's URL, outcome and time are logged. */
class AppTraceInterceptor(private val logger: Logger, private val tracker: AppEnvironment) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!tracker.shouldTrace()) return chain.proceed(request)
        val start = System.nanoTime()
        try {
            return chain.proceed(request).also {
                // Nanoseconds are divided by 1,000,000 to give whole milliseconds; for example,
                // 2,500,000 ns logs as 2 ms.
                logger.info("AppTrace", "${request.url} -> ${it.code} in ${(System.nanoTime() - start) / 1_000_000} ms")
            }
        } catch (e: Exception) {
            logger.warn("AppTrace", "${request.url} failed in ${(System.nanoTime() - start) / 1_000_000} ms", e)
            throw e
        }
    }
}
