/*
 * Wraps a request body so its bytes reach the sink in chunks of at most CHUNK. The limiter paces
 * each chunk before it is written, and the listener is then told its size and the time taken,
 * waiting included.
 */
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** A request body written no faster than its limiter allows. */
class LimitedRequestBody(private val body: RequestBody, private val limiter: SpeedLimiter, private val listener: SpeedListener?) : RequestBody() {
    override fun contentType() = body.contentType()

    override fun contentLength() = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val limited = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                var left = byteCount
                // For example, a 20000-byte write goes out as 8192, 8192 and 3616 bytes.
                while (left > 0) {
                    val chunk = minOf(left, CHUNK)
                    val start = System.currentTimeMillis()
                    limiter.acquire(chunk)
                    super.write(source, chunk)
                    listener?.onTransfer(chunk, System.currentTimeMillis() - start)
                    left -= chunk
                }
            }
        }.buffer()
        body.writeTo(limited)
        // Flushing pushes bytes still held in the buffered wrapper through the pacing sink.
        limited.flush()
    }
}

internal const val CHUNK = 8192L
