/*
 * Wraps a response body so each read takes at most CHUNK bytes. The limiter paces the bytes after
 * they arrive, and the listener then gets the count and the time spent reading and waiting.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/** A response body read no faster than its limiter allows. */
class LimitedResponseBody(private val body: ResponseBody, private val limiter: SpeedLimiter, private val listener: SpeedListener?) : ResponseBody() {
    /**
     * Lazy, so every source() call returns the same buffered wrapper. At end of stream read is -1,
     * and nothing is paced or reported.
     */
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                val start = System.currentTimeMillis()
                val read = super.read(sink, minOf(byteCount, CHUNK))
                if (read > 0) {
                    limiter.acquire(read)
                    listener?.onTransfer(read, System.currentTimeMillis() - start)
                }
                return read
            }
        }.buffer()
    }

    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun source() = source
}
