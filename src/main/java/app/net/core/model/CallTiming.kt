/*
 * Records when each stage of one call happens, as SystemClock.uptimeMillis() stamps that stay 0
 * until their event is reported. Each event method overwrites its stamp with the current time, so
 * a stage reported twice keeps only the later time. The stamps can be read by anyone but set only
 * through the event methods. The derived request times combine the header and body stamps, so a
 * reader gets one request span whether or not a body was sent.
 */
package app.net.core.model

import android.os.SystemClock

/** The times of one call's events, in SystemClock.uptimeMillis(); each stamp keeps the latest. */
class CallTiming {
    var callStartTime = 0L; private set
    var callEndTime = 0L; private set
    var dnsStartTime = 0L; private set
    var dnsEndTime = 0L; private set
    var connectStartTime = 0L; private set
    var connectEndTime = 0L; private set
    var connectFailedTime = 0L; private set
    var secureConnectStartTime = 0L; private set
    var secureConnectEndTime = 0L; private set
    var requestHeadersStartTime = 0L; private set
    var requestHeadersEndTime = 0L; private set
    var requestBodyStartTime = 0L; private set
    var requestBodyEndTime = 0L; private set
    var responseHeadersStartTime = 0L; private set
    var responseHeadersEndTime = 0L; private set
    var responseBodyStartTime = 0L; private set
    var responseBodyEndTime = 0L; private set

    /** The request starts with its headers and ends with the later of headers and body. */
    val requestStartTime get() = requestHeadersStartTime
    /**
     * When no body was sent, requestBodyEndTime stays 0, so the max picks the header end. For
     * example, headers ending at 1200 and a body ending at 1350 give 1350.
     */
    val requestEndTime get() = maxOf(requestHeadersEndTime, requestBodyEndTime)

    private fun now() = SystemClock.uptimeMillis()

    fun callStart() { callStartTime = now() }
    fun callEnd() { callEndTime = now() }
    fun dnsStart() { dnsStartTime = now() }
    fun dnsEnd() { dnsEndTime = now() }
    fun connectStart() { connectStartTime = now() }
    fun connectEnd() { connectEndTime = now() }
    fun connectFailed() { connectFailedTime = now() }
    fun secureConnectStart() { secureConnectStartTime = now() }
    fun secureConnectEnd() { secureConnectEndTime = now() }
    fun requestHeadersStart() { requestHeadersStartTime = now() }
    fun requestHeadersEnd() { requestHeadersEndTime = now() }
    fun requestBodyStart() { requestBodyStartTime = now() }
    fun requestBodyEnd() { requestBodyEndTime = now() }
    fun responseHeadersStart() { responseHeadersStartTime = now() }
    fun responseHeadersEnd() { responseHeadersEndTime = now() }
    fun responseBodyStart() { responseBodyStartTime = now() }
    fun responseBodyEnd() { responseBodyEndTime = now() }
}
