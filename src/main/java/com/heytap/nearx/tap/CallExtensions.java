/*
 * Attaches per-call data to Call objects without changing Call: a WeakHashMap maps each call to
 * its Extras, which of creates on first access, and an entry goes away once its call is no longer
 * reachable. Every public accessor is synchronized on the class, and that lock is what guards the
 * plain WeakHashMap and the check-then-put in of.
 */
package com.heytap.nearx.tap;

import app.net.core.model.CallTiming;
import app.net.core.model.NetworkType;

import com.heytap.nearx.okhttp3.Call;
import com.heytap.nearx.taphttp.statitics.bean.CallStat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the library keeps per call (timing, stat, DNS type, network type), held while the call
 * lives.
 */
public final class CallExtensions {
    private static final Map<Call, Extras> extras = new WeakHashMap<>();

    private static final class Extras {
        CallTiming timing = new CallTiming();
        CallStat stat;
        Integer dnsType;
        NetworkType networkType;
    }

    private CallExtensions() {
    }

    /**
     * Callers already hold the class lock. Any access to a new call stores empty Extras, so
     * getCallStat and getDnsType return null until set, while getCallTiming gets the CallTiming
     * built with the Extras.
     */
    private static Extras of(Call call) {
        Extras result = extras.get(call);
        if (result == null) {
            result = new Extras();
            extras.put(call, result);
        }
        return result;
    }

    public static synchronized CallTiming getCallTiming(Call call) {
        return of(call).timing;
    }

    public static synchronized CallStat getCallStat(Call call) {
        return of(call).stat;
    }

    public static synchronized void setCallStat(Call call, CallStat stat) {
        of(call).stat = stat;
    }

    public static synchronized Integer getDnsType(Call call) {
        return of(call).dnsType;
    }

    public static synchronized void setDnsType(Call call, int dnsType) {
        of(call).dnsType = dnsType;
    }

    public static synchronized void setNetworkType(Call call, NetworkType networkType) {
        of(call).networkType = networkType;
    }
}
