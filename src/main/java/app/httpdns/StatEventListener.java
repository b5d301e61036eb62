/*
 * Wraps an OkHttp event listener so each call event is forwarded to an optional delegate, reported
 * to an optional EventReporter, marked on the call's CallTiming and folded into a per-call
 * CallStat. callStart asks the HttpStatHelper for a CallStat and binds it to the call. Every later
 * handler that needs stats fetches it back and returns early when none is bound. Phase durations
 * wait in dnsTime, connectTime and tlsTime until they are appended as one row per attempt to the
 * stat's parallel lists. The helper hears of outcomes at response headers, call end and failure,
 * with extra timings when the protocol is QUIC.
 */
package app.httpdns;

import android.os.SystemClock;

import app.net.core.ErrorKind;
import app.net.core.NetCore.EventReporter;
import app.net.core.NetCore.TagProvider;
import app.net.core.model.CallTiming;
import app.common.model.DnsType;
import app.net.core.model.NetworkType;
import app.net.util.NetUtil;

import com.heytap.nearx.okhttp3.Call;
import com.heytap.nearx.okhttp3.Connection;
import com.heytap.nearx.okhttp3.EventListener;
import com.heytap.nearx.okhttp3.Handshake;
import com.heytap.nearx.okhttp3.HttpUrl;
import com.heytap.nearx.okhttp3.Protocol;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Response;
import com.heytap.nearx.tap.CallExtensions;
import com.heytap.nearx.tap.RequestTracker;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;
import com.heytap.nearx.taphttp.statitics.bean.CallStat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Handlers keep one order: base class first, then the delegate, then the reporter, then the
 * CallTiming mark, then CallStat work. The delegate and reporter therefore see each event even
 * when no stat is bound. The three phase fields and connectFailed live in the listener, not in the
 * CallStat, so they carry values from one event to the next.
 */
public final class StatEventListener extends EventListener {
    /**
     * Name that isQuic compares against; the constructor sets it to QUIC, so QUIC-only timings run
     * only when the stat's protocol string equals it exactly.
     */
    private final String protocolName;
    /**
     * Clamped DNS duration of the latest lookup, set in dnsEnd and copied into the DNS list when
     * an attempt row is written; resetStat zeroes it together with connectTime and tlsTime.
     */
    private long dnsTime;
    private long connectTime;
    private long tlsTime;
    /**
     * True after connectFailed has written an attempt row, so callFailed does not write a second
     * row for the same attempt. Cleared in dnsStart when a stat is bound, and always in
     * requestHeadersStart.
     */
    private boolean connectFailed;


    /**
     * Optional listener that receives every event unchanged; when null, forwarding is skipped.
     */
    private final EventListener delegate;

    /**
     * Optional sink for event kinds with their arguments; when null, reporting is skipped.
     */
    private final EventReporter reporter;

    /**
     * Optional source of CallStat objects; when null, callStart binds no stat and all stat work in
     * later handlers is skipped.
     */
    private final HttpStatHelper statHelper;

    public StatEventListener(EventListener delegate, EventReporter reporter, HttpStatHelper statHelper) {
        super();
        this.delegate = delegate;
        this.reporter = reporter;
        this.statHelper = statHelper;
        this.protocolName = "QUIC";
    }

    /**
     * A new adapter is built for each report, so the reporter reads tags from the call's request
     * at the moment of reporting.
     */
    private final TagProvider tagSource(Call call) {
        return (TagProvider) (new CallTagSource(call));
    }

    /**
     * Duration that never goes below zero: elapsed(100, 250) gives 150, while elapsed(300, 250)
     * gives 0 instead of -50. Equal times also give 0.
     */
    private final long elapsed(long start, long end) {
        return start > end ? 0L : end - start;
    }

    /**
     * Attaches the stat to the call; getStat finds it there in every later event.
     */
    private final void bindStat(Call call, CallStat stat) {
        CallExtensions.setCallStat(call, stat);
    }

    /**
     * Prepares a reused CallStat for the follow-up request after a 3xx response. The buffered
     * phase times go to zero and the QUIC fields are cleared.
     */
    private final void resetStat(CallStat stat) {
        this.dnsTime = 0L;
        this.connectTime = 0L;
        this.tlsTime = 0L;
        // The QUIC start time restarts on the uptime clock, which does not jump when the wall
        // clock is changed.
        stat.setQuicStartTime(SystemClock.uptimeMillis());
        stat.setProtocol("");
        stat.setQuicDnsTime(0);
        stat.setQuicConnectTime(0);
        stat.setQuicHeaderTime(0);
        // Empties the existing error message buffer in place rather than replacing it.
        kotlin.text.StringsKt.clear(stat.getQuicErrorMessage());
    }

    /**
     * Appends the buffered phase times as one row across the DNS, connect and TLS lists. The
     * request and response-header lists are filled elsewhere, which is why those callers pad them.
     */
    private final void recordTimes(CallStat stat, CallTiming timing) {
        stat.getDnsTimes().add(this.dnsTime);
        stat.getConnectTimes().add(this.connectTime);
        stat.getTlsTimes().add(this.tlsTime);
    }

    /**
     * Exact, case-sensitive match; an empty protocol, as set by resetStat, does not match.
     */
    private final boolean isQuic(String protocol) {
        return protocol.equals(this.protocolName);
    }

    /**
     * Returns the stat bound in callStart, or null when none was bound.
     */
    private final CallStat getStat(Call call) {
        return CallExtensions.getCallStat(call);
    }


    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.callEnd(call);
        }
        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.CALL_END, this.tagSource(call), new Object[0]);
        }
        // The end mark is set on the timing before the QUIC body time is read from it below.
        CallTiming callTiming = CallExtensions.getCallTiming(call);
        if (callTiming != null) {
            callTiming.callEnd();
        }
        CallStat callStat = this.getStat(call);
        if (callStat == null) {
            return;
        }
        // Only QUIC calls get a body report here; the helper's callEnd is called from
        // responseHeadersEnd or callFailed instead.
        if (this.isQuic(callStat.getProtocol())) {
            CallTiming bodyTiming = CallExtensions.getCallTiming(call);
            if (bodyTiming == null) {
                return;
            }
            // Body time is the gap between the body start and end marks, e.g. 1200 - 1150 = 50;
            // unlike elapsed, this difference is not clamped.
            callStat.setQuicBodyTime(bodyTiming.getResponseBodyEndTime() - bodyTiming.getResponseBodyStartTime());
            HttpStatHelper httpStatHelper = this.statHelper;
            if (httpStatHelper == null) {
                return;
            }
            httpStatHelper.callQuicBody(callStat, true);
        }
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.callFailed(call, ioe);
        }

        TagProvider tagProvider;
        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            tagProvider = this.tagSource(call);
            eventReporter.report(ErrorKind.CALL_FAILED, tagProvider, new Object[]{ioe});
        }

        // Failure also closes the call's timing, just as callEnd does.
        CallTiming callTiming = CallExtensions.getCallTiming(call);
        if (callTiming != null) {
            callTiming.callEnd();
        }

        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }

        // The exception reaches the helper before any row is added; callEnd(stat, false) follows
        // further down.
        HttpStatHelper helper = this.statHelper;
        if (helper != null) {
            helper.callException(stat, ioe);
        }
        // A failed name lookup adds HTTP to the protocol list, since no connection was acquired to
        // supply a protocol.
        if (ioe instanceof UnknownHostException) {
            stat.getProtocols().add("HTTP");
        }

        // Skipped when connectFailed already wrote this attempt's row. Otherwise the failure ends
        // an attempt whose row is written here, with a 0 response-header time because no headers
        // arrived.
        if (!this.connectFailed) {
            CallTiming timing = CallExtensions.getCallTiming(call);
            if (timing != null) {
                this.recordTimes(stat, timing);
                // pad with 0 so the per-attempt lists stay aligned
                if (stat.getConnectTimes().size() - stat.getRequestTimes().size() == 2) {
                    stat.getRequestTimes().add(0L);
                }

                // Request time comes from the timing's request start and end marks, clamped by
                // elapsed.
                stat.getRequestTimes().add(this.elapsed(timing.getRequestStartTime(), timing.getRequestEndTime()));
                // Example: with 3 request times and 1 response-header time, one 0 is added to make
                // 2, and the append below makes 3, matching requestTimes.
                if (stat.getRequestTimes().size() - stat.getResponseHeaderTimes().size() == 2) {
                    stat.getResponseHeaderTimes().add(0L);
                }

                stat.getResponseHeaderTimes().add(0L);
            }
        }

        // Failure closes the stat with false; the helper is read again into the same local.
        if ((helper = this.statHelper) != null) {
            helper.callEnd(stat, false);
        }

        // QUIC calls also report their body stage, marked as failed.
        if (this.isQuic(stat.getProtocol()) && (helper = this.statHelper) != null) {
            helper.callQuicBody(stat, false);
        }

    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.callStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.CALL_START, this.tagSource(call), new Object[0]);
        }

        // The start is marked on the timing before any stat exists, so timing runs even without a
        // helper.
        CallTiming callTiming = CallExtensions.getCallTiming(call);
        if (callTiming != null) {
            callTiming.callStart();
        }

        // The host, the encoded path and the request's network type are what the helper gets to
        // open the stat.
        HttpUrl url = call.request().url;
        if (this.statHelper != null) {
            String host = url.host();
            String path = url.encodedPath();
            NetworkType networkType = call.request().networkType();
            HttpStatHelper helper = this.statHelper;
            // A null result leaves the call unbound, so every later stat step for this call
            // returns early.
            CallStat stat = helper.callStart(host, path, networkType);
            if (stat != null) {
                ((StatEventListener)this).bindStat(call, stat);
            }
        }

    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectEnd(call, inetSocketAddress, proxy, protocol);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            // A null protocol is replaced by a plain Object so the argument array holds no null;
            // the full URL text is passed last.
            eventReporter.report(ErrorKind.CONNECTION_END, this.tagSource(call), inetSocketAddress, proxy, protocol == null ? new Object() : protocol, call.request().url.toString());
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.connectEnd();
        }

        CallStat stat = CallExtensions.getCallStat(call);
        if (stat == null) {
            return;
        }
        CallTiming connectTiming = CallExtensions.getCallTiming(call);
        if (connectTiming == null) {
            return;
        }

        // The buffered value is clamped by elapsed, while the stat's QUIC connect time is the
        // plain difference. For example, start 40 and end 90 give 50 in both.
        this.connectTime = this.elapsed(connectTiming.getConnectStartTime(), connectTiming.getConnectEndTime());
        stat.setQuicConnectTime(connectTiming.getConnectEndTime() - connectTiming.getConnectStartTime());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }

        TagProvider tagProvider;
        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            tagProvider = this.tagSource(call);
            eventReporter.report(ErrorKind.CONNECTION_FAILED, tagProvider, new Object[]{inetSocketAddress, proxy, ioe});
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.connectFailed();
        }

        CallStat stat = CallExtensions.getCallStat(call);
        if (stat == null) {
            return;
        }
        // Marks this attempt as recorded so that a later callFailed does not add a second row for
        // it.
        this.connectFailed = true;
        stat.getDnsTimes().add(this.dnsTime);
        stat.getConnectTimes().add(this.connectTime);
        stat.getTlsTimes().add(this.tlsTime);
        // A failed connection sent no request, so its request and response-header entries are 0.
        // The padding rule is the same one callFailed uses.
        stat.getRequestTimes().add(0L);
        if (stat.getRequestTimes().size() - stat.getResponseHeaderTimes().size() == 2) {
            stat.getResponseHeaderTimes().add(0L);
        }

        stat.getResponseHeaderTimes().add(0L);
        // A null protocol is recorded as HTTP, and the chosen name is also appended to the
        // protocol list.
        stat.setProtocol(protocol != null ? protocol.name() : "HTTP");
        stat.getProtocols().add(stat.getProtocol());
        // The call's DNS type is taken as 0 when absent and then mapped through DnsType.fromValue.
        DnsType dnsType = DnsType.Companion.fromValue(NetUtil.intOrZero(CallExtensions.getDnsType(call)));
        HttpStatHelper helper = this.statHelper;
        if (helper != null) {
            InetAddress inetAddress = inetSocketAddress.getAddress();
            // An unresolved socket address has no InetAddress, so the helper gets an empty host
            // string.
            String hostAddress = inetAddress == null ? null : inetAddress.getHostAddress();
            helper.connFailed(stat, NetUtil.stringOrEmpty(hostAddress), dnsType, ioe);
        }

    }

    /**
     * Forwards to the delegate only; nothing is reported, timed or recorded for this event.
     */
    @Override
    public void connectSocketEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectSocketEnd(call, inetSocketAddress, proxy);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectSocketEnd(call, inetSocketAddress, proxy);
        }

    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectStart(call, inetSocketAddress, proxy);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{inetSocketAddress, proxy};
            eventReporter.report(ErrorKind.CONNECTION_START, tagProvider, args);
        }

        // Start mark that connectEnd and connectFailed later close.
        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.connectStart();
        }

    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectionAcquired(call, connection);
        }

        // The route's network type is copied onto the call before reporting, whether or not a stat
        // is bound.
        CallExtensions.setNetworkType(call, connection.route().address().network);


        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[1];
            // A null socket address is reported as an empty string.
            Object socketAddress = connection.route().socketAddress();
            if (socketAddress == null) {
                socketAddress = (new StringBuilder()).toString();
            }

            args[0] = socketAddress;
            eventReporter.report(ErrorKind.CONNECTION_ACQUIRED, tagProvider, args);
        }

        CallStat stat = this.getStat(call);
        if (stat != null) {
            CallTiming timing = CallExtensions.getCallTiming(call);
            if (timing != null) {
                // Acquiring a connection closes an attempt, and the buffered DNS, connect and TLS
                // times form its row.
                this.recordTimes(stat, timing);
            }

            // The connection's protocol name, or an empty string when it has none, becomes the
            // stat's current protocol, which later decides the QUIC-only steps.
            int dnsType = connection.route().dnsType;
            Protocol protocol = connection.protocol();
            String protocolText = protocol == null ? null : protocol.name();
            stat.setProtocol(NetUtil.stringOrEmpty(protocolText));
            stat.getProtocols().add(stat.getProtocol());
            HttpStatHelper helper = this.statHelper;
            if (helper != null) {
                InetSocketAddress socketAddress = connection.route().socketAddress();
                InetAddress inetAddress = socketAddress.getAddress();
                String hostAddress = NetUtil.stringOrEmpty(inetAddress == null ? null : inetAddress.getHostAddress());
                DnsType dnsTypeObj = DnsType.Companion.fromValue(dnsType);
                NetworkType network = connection.route().address().network;
                helper.connAcquire(stat, hostAddress, dnsTypeObj, network);
            }

            // The host name replaces the domain stored in dnsStart. InetAddress.getHostName may do
            // a reverse lookup when the address was built without a name.
            InetSocketAddress routeAddress = connection.route().socketAddress();
            InetAddress routeInetAddress = routeAddress.getAddress();
            String hostName;
            if (routeInetAddress != null) {
                hostName = routeInetAddress.getHostName();
            } else {
                hostName = null;

            }

            if (hostName != null) {
                stat.setQuicDomain(hostName);
            }
        }

        InetSocketAddress remoteAddress = connection.route().socketAddress();
        InetAddress remoteInetAddress = remoteAddress.getAddress();
        String remoteIp;
        if (remoteInetAddress != null) {
            remoteIp = remoteInetAddress.getHostAddress();
        } else {
            remoteIp = null;

        }

        // The server IP goes to the process-wide tracker, keyed by the request, even when no stat
        // is bound; an unknown address is recorded as an empty string.
        remoteIp = NetUtil.stringOrEmpty(remoteIp);
        RequestTracker tracker = RequestTracker.INSTANCE;
        Request request = call.request();
        tracker.recordServerIp(request, remoteIp);
    }

    /**
     * Released connections are only forwarded and reported.
     */
    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.connectionReleased(call, connection);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{connection};
            eventReporter.report(ErrorKind.CONNECTION_RELEASED, tagProvider, args);
        }

    }

    @Override
    public void dnsEnd(Call call, String domainName, List<? extends InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.dnsEnd(call, domainName, inetAddressList);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{domainName, inetAddressList};
            eventReporter.report(ErrorKind.DNS_END, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.dnsEnd();
        }

        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }

        CallTiming dnsTiming = CallExtensions.getCallTiming(call);
        if (dnsTiming == null) {
            return;
        }
        // Same split as connectEnd: a clamped buffer for the attempt row and a plain difference
        // for the QUIC DNS time.
        this.dnsTime = this.elapsed(dnsTiming.getDnsStartTime(), dnsTiming.getDnsEndTime());
        stat.setQuicDnsTime(dnsTiming.getDnsEndTime() - dnsTiming.getDnsStartTime());
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.dnsStart(call, domainName);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{domainName};
            eventReporter.report(ErrorKind.DNS_START, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.dnsStart();
        }

        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }
        // A new lookup starts a new attempt, so the connect-failure mark from an earlier attempt
        // is cleared. The queried domain is stored until connectionAcquired replaces it with the
        // host name.
        this.connectFailed = false;
        stat.setQuicDomain(domainName);
    }

    /**
     * Forwards to the delegate only; nothing is reported or recorded.
     */
    @Override
    public void newSteam(Call call) {
        super.newSteam(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.newSteam(call);
        }

    }

    /**
     * The byte count is boxed as a Long in the reporter's arguments; the timing gets only the end
     * mark.
     */
    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.requestBodyEnd(call, byteCount);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{byteCount};
            eventReporter.report(ErrorKind.REQUEST_BODY_END, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.requestBodyEnd();
        }

    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.requestBodyStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[0];
            eventReporter.report(ErrorKind.REQUEST_BODY_START, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.requestBodyStart();
        }

    }

    /**
     * Forwards to the delegate only.
     */
    @Override
    public void requestEnd(Call call, boolean flag) {
        super.requestEnd(call, flag);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.requestEnd(call, flag);
        }

    }

    /**
     * Reports the sent request with its headers and marks the header end on the timing.
     */
    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.requestHeadersEnd(call, request);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{request};
            eventReporter.report(ErrorKind.REQUEST_HEADER_END, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.requestHeadersEnd();
        }

    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.requestHeadersStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.REQUEST_HEADER_START, this.tagSource(call), new Object[0]);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.requestHeadersStart();
        }

        // Sending headers means a connection was obtained, so the connect-failure mark is cleared
        // here, even without a bound stat.
        this.connectFailed = false;
    }

    /**
     * The response body marks feed the QUIC body time that callEnd computes.
     */
    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.responseBodyEnd(call, byteCount);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            Object[] args = new Object[]{byteCount};
            eventReporter.report(ErrorKind.RESPONSE_BODY_END, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.responseBodyEnd();
        }

    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.responseBodyStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.RESPONSE_BODY_START, this.tagSource(call), new Object[0]);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.responseBodyStart();
        }

    }

    /**
     * Forwards to the delegate only.
     */
    @Override
    public void responseEnd(Call call, boolean flag, Response response) {
        super.responseEnd(call, flag, response);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.responseEnd(call, flag, response);
        }

    }


    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.responseHeadersEnd(call, response);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.RESPONSE_HEADER_END, this.tagSource(call), new Object[]{response});
        }

        CallTiming callTiming = CallExtensions.getCallTiming(call);
        if (callTiming != null) {
            callTiming.responseHeadersEnd();
        }

        // The response code reaches the tracker even when no stat is bound.
        RequestTracker tracker = RequestTracker.INSTANCE;
        Request request = call.request();
        tracker.recordResponseCode(request, NetUtil.intOrZero(Integer.valueOf(response.code)));
        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }

        // The helper gets the code and the current protocol before the timing lists are updated.
        int code = NetUtil.intOrZero(response.code);
        HttpStatHelper statHelper = this.statHelper;
        if (statHelper != null) {
            statHelper.callResponseHeadersEnd(stat, code, stat.getProtocol());
        }
        CallTiming headerTiming = CallExtensions.getCallTiming(call);
        if (headerTiming != null) {
            // QUIC header time runs from request start to header end, e.g. a request start of 500
            // and a header end of 620 give 120.
            if (this.isQuic(stat.getProtocol())) {
                stat.setQuicHeaderTime(headerTiming.getResponseHeadersEndTime() - headerTiming.getRequestStartTime());
                HttpStatHelper httpStatHelper = this.statHelper;
                if (httpStatHelper != null) {
                    httpStatHelper.callQuicEnd(stat, true);
                }
            }

            // Same padding as callFailed, so responseHeaderTimes stays within one entry of
            // requestTimes before the append.
            if (stat.getRequestTimes().size() - stat.getResponseHeaderTimes().size() == 2) {
                stat.getResponseHeaderTimes().add(0L);
            }

            // Response-header time is measured from request end, not from request start as the
            // QUIC header time is.
            stat.getResponseHeaderTimes().add(this.elapsed(headerTiming.getRequestEndTime(), headerTiming.getResponseHeadersEndTime()));
        }
        // a 3xx response starts fresh stats for the follow-up request
        if (code >= 300 && code <= 399) {
            ((StatEventListener)this).resetStat(stat);
        }else {
            // A code outside 300 to 399, such as 200 or 404, closes the stat with true and sets
            // the body-exception flag; a 302 resets the stat instead.
            statHelper = this.statHelper;
            if (statHelper != null) {
                statHelper.callEnd(stat, true);
            }

            stat.setBodyException(true);
        }

    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.responseHeadersStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.RESPONSE_HEADER_START, this.tagSource(call), new Object[0]);
        }

        CallTiming callTiming = CallExtensions.getCallTiming(call);
        if (callTiming != null) {
            callTiming.responseHeadersStart();
        }

        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }
        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing == null) {
            return;
        }
        // Each response attempt appends one request time, and a 0 is inserted first when
        // connectTimes is two entries ahead. Example: 2 connect times and 0 request times give 1
        // request time after padding and 2 after the append.
        if (stat.getConnectTimes().size() - stat.getRequestTimes().size() == 2) {
            stat.getRequestTimes().add(0L);
        }

        stat.getRequestTimes().add(this.elapsed(timing.getRequestStartTime(), timing.getRequestEndTime()));
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.secureConnectEnd(call, handshake);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            TagProvider tagProvider = this.tagSource(call);
            // As in connectEnd, a null handshake is replaced by a plain Object and the URL text
            // follows.
            Object[] args = new Object[]{handshake == null ? new Object() : handshake, call.request().url.toString()};
            eventReporter.report(ErrorKind.SECURE_CONNECT_END, tagProvider, args);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.secureConnectEnd();
        }

        CallStat stat = this.getStat(call);
        if (stat == null) {
            return;
        }

        CallTiming tlsTiming = CallExtensions.getCallTiming(call);
        if (tlsTiming == null) {
            return;
        }
        // Only the buffered TLS time is set; no QUIC TLS field is written.
        this.tlsTime = this.elapsed(tlsTiming.getSecureConnectStartTime(), tlsTiming.getSecureConnectEndTime());
    }

    /**
     * Start mark that secureConnectEnd reads to compute tlsTime.
     */
    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        EventListener eventListener = this.delegate;
        if (eventListener != null) {
            eventListener.secureConnectStart(call);
        }

        EventReporter eventReporter = this.reporter;
        if (eventReporter != null) {
            eventReporter.report(ErrorKind.SECURE_CONNECT_START, this.tagSource(call), new Object[0]);
        }

        CallTiming timing = CallExtensions.getCallTiming(call);
        if (timing != null) {
            timing.secureConnectStart();
        }

    }
}
