/*
 * Post-processes a DNS lookup: it lets the rest of the chain resolve the host first, then applies
 * the per-host strategy from IpSwitcherCenter. The IP entries are ordered by the center's weights,
 * then each entry's addresses go through the strategy's IpAddressFilter. The result is rebuilt
 * with the filter, the filtered entries and a status code. The code is 100 on success and missCode
 * when the strategy is empty, no entries come back, or filtering leaves nothing. The two failure
 * cases that involve the strategy also send a stat event through the center's reporter.
 */
package app.dns;

import app.common.Logger;
import app.net.interceptor.Interceptor;
import app.net.interceptor.LookupInterceptor;
import app.net.dns.LookupRequest;
import app.net.dns.DnsResult;
import app.net.util.IpWeightUtil;
import app.dns.IpConfigUpdater.IpAddressFilter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class StrategyInterceptor implements LookupInterceptor {
    // Result code used when no strategy or no usable address is found.
    private final int missCode;
    /**
     * Log tag, fixed to "StrategyInterceptor" in the constructor.
     */
    private final String tag;
    @NotNull
    private final IpSwitcherCenter ipSwitcherCenter;
    @Nullable
    private final Logger logger;

    /**
     * Builds a new list and never changes the input entries. An entry whose address list is null,
     * or whose filtered list is null or empty, is dropped. Otherwise a copy is added that carries
     * only the surviving addresses, with the first of them as its primary address. For example,
     * [a, b, c] filtered to [b] gives a copy with list [b] and address b. Input order is kept.
     */
    private final List<IpInfo> filterIps(List<IpInfo> ipAddrInfoList, IpAddressFilter filter) {
        List<IpInfo> filterInfoList = (List)(new ArrayList());
        Iterator iterator = ipAddrInfoList.iterator();

        while(iterator.hasNext()) {
            IpInfo info = (IpInfo)iterator.next();
            CopyOnWriteArrayList addresses = info.getInetAddressList();
            if (addresses != null) {
                CopyOnWriteArrayList inetAddressList = addresses;
                List newAddressList = filter.filter((List)inetAddressList);
                if (newAddressList != null ? newAddressList.isEmpty() ^ true : false) {
                    IpInfo newInfo = this.copyIpInfo(info);
                    newInfo.setInetAddressList(new CopyOnWriteArrayList((List)newAddressList));
                    newInfo.setInetAddress((InetAddress)CollectionsKt.first((List)newAddressList));
                    filterInfoList.add(newInfo);
                }
            }
        }

        return filterInfoList;
    }

    private final IpInfo copyIpInfo(IpInfo info) {
        // The address, the address list and the id keep their defaults, so the copy starts without
        // the original addresses.
        return new IpInfo(info.getHost(), info.getDnsType(), info.getTtl(), info.getCarrier(), info.getIp(), info.getPort(), info.getWeight(), info.getDnUnitSet(), info.getFailCount(), info.getFailTime(), info.getFailMsg(), info.getExpire());
    }

    @Override
    @NotNull
    public DnsResult intercept(@NotNull Interceptor.Chain chain) throws UnknownHostException {
        Intrinsics.checkParameterIsNotNull(chain, "chain");
        LookupRequest request = chain.request();
        // Resolution happens first, so strategy, weighting and filtering work on the downstream
        // result.
        DnsResult response = chain.proceed(request);
        // Starts as success. Each failing check below lowers it to missCode, and no later step
        // restores 100.
        int code = 100;
        final String strategy = this.ipSwitcherCenter.getStrategy(request.address().host());
        // An empty strategy counts as a miss and is reported as "strategy_unknown", with the empty
        // string as its value.
        if (strategy.length() == 0 ? true : false) {
            code = this.missCode;
            HttpStatReporter statReporter = this.ipSwitcherCenter.getStatReporter();
            if (statReporter != null) {
                statReporter.reportEvent("strategy_unknown", TuplesKt.to("host", request.address().host()), TuplesKt.to("strategy", strategy));
            }
        }

        // A filter is fetched even for an empty strategy, and the factory decides what that means.
        IpAddressFilter filter = IpAddressFilter.Factory.INSTANCE.getFilter(strategy);
        Logger logger = this.logger;
        if (logger != null) {
            Logger.info$default(logger, this.tag, "the strategy of host " + request.address().host() + " is " + strategy + ' ' + (code == this.missCode ? ",strategy miss match" : " "), (Throwable)null, (String)null, 12, (Object)null);
        }

        List ipAddrInfoList = response.getIpList();
        // Null and empty lists both take the else branch.
        if (ipAddrInfoList != null ? ipAddrInfoList.isEmpty() ^ true : false) {
            logger = this.logger;
            if (logger != null) {
                Logger.info$default(logger, this.tag, "before random weight: " + ipAddrInfoList, (Throwable)null, (String)null, 12, (Object)null);
            }

            // Maps an IP string to its weight in IpSwitcherCenter so the weighting utility can
            // rank entries.
            final class WeightGetter extends Lambda<Integer> implements Function1<String, Integer> {
                WeightGetter() {
                    super(1);
                }

                public final int weight(@NotNull String ip) {
                    Intrinsics.checkParameterIsNotNull(ip, "ip");
                    return StrategyInterceptor.this.getIpSwitcherCenter().getIpWeight(ip);
                }

                @Override
                public Integer invoke(String ip) {
                    return weight(ip);
                }
            }
            Function1 weightGetter = new WeightGetter();
            // Weighting runs before filtering, and filterIps keeps list order.
            IpWeightUtil.sortByWeight(ipAddrInfoList, weightGetter);
            logger = this.logger;
            if (logger != null) {
                Logger.info$default(logger, this.tag, "after random weight: " + ipAddrInfoList, (Throwable)null, (String)null, 12, (Object)null);
            }
        } else {
            // No entries came back from the chain, so the result is a miss.
            code = this.missCode;
            logger = this.logger;
            if (logger != null) {
                Logger.info$default(logger, this.tag, "unavailable host:" + request.address().host() + ", cannot get any ip address", (Throwable)null, (String)null, 12, (Object)null);
            }
        }

        // Copied with toList, so the result holds its own list of the filtered copies.
        List filteredIpList = CollectionsKt.toList(filterIps(ipAddrInfoList, filter));
        // Entries may exist, yet all of their addresses can be filtered out. This case is reported
        // as "strategy_missed", separately from "strategy_unknown" above.
        if (filteredIpList == null || filteredIpList.isEmpty()) {
            code = this.missCode;
            logger = this.logger;
            if (logger != null) {
                Logger.info$default(logger, this.tag, "unavailable host:" + request.address().host() + ", cannot get any ip address", (Throwable)null, (String)null, 12, (Object)null);
            }

            HttpStatReporter statReporter = this.ipSwitcherCenter.getStatReporter();
            if (statReporter != null) {
                statReporter.reportEvent("strategy_missed", TuplesKt.to("host", request.address().host()), TuplesKt.to("strategy", strategy));
            }
        }

        // Starts from the downstream result, so fields not set here pass through unchanged. Only
        // code, filter and ipList are replaced.
        DnsResult.Builder builder = response.newBuilder();
        builder.code(code);
        builder.filter(filter);
        builder.ipList(filteredIpList);

        return builder.build();
    }

    @NotNull
    public final IpSwitcherCenter getIpSwitcherCenter() {
        return this.ipSwitcherCenter;
    }

    /**
     * The tag and the miss code (120) are fixed here and can't be configured.
     */
    public StrategyInterceptor(@NotNull IpSwitcherCenter ipSwitcherCenter, @Nullable Logger logger) {
        Intrinsics.checkParameterIsNotNull(ipSwitcherCenter, "ipSwitcherCenter");
        this.ipSwitcherCenter = ipSwitcherCenter;
        this.logger = logger;
        this.tag = "StrategyInterceptor";
        this.missCode = 120;
    }
}
