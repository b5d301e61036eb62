package app.dns;

import app.net.core.ErrorKind;

import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IPv6 switcher of a center: the address strategy per host, per-IP weights lowered when a
 * connection to the IP fails, and the strategy step in the center's lookup chain.
 */
public final class IpSwitcherCenter {
    // How much a failed connect lowers an IP's weight.
    private static final int FAILURE_PENALTY = 50;
    private final Map<String, String> strategies = new ConcurrentHashMap<>();
    private final Map<String, Integer> ipWeights = new ConcurrentHashMap<>();
    private final HttpStatReporter statReporter;

    public IpSwitcherCenter(HeyCenter center) {
        statReporter = new HttpStatReporter(center.getContext(), HttpStatHelper.APP_CODE, null, center.getLogger(), HeyCenter.getIOExcPool());
        center.addLookupInterceptors(new StrategyInterceptor(this, center.getLogger()));
        center.addEventReporter((kind, tags, args) -> {
            // Only the kind mapped to case 1 lowers a weight, and its first argument must be an
            // InetSocketAddress. Every other kind is ignored.
            switch (ErrorKindSwitchMap.$SwitchMap$app$net$core$ErrorKind[kind.ordinal()]) {
                case 1:
                    InetSocketAddress address = (InetSocketAddress) args[0];
                    // An unresolved address has no InetAddress and changes no weight.
                    if (address.getAddress() != null) {
                        // Penalties add up and are never raised again here: three failures leave
                        // -150.
                        ipWeights.merge(address.getAddress().getHostAddress(), -FAILURE_PENALTY, Integer::sum);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /** The strategy for the host, empty when none is set. */
    public String getStrategy(String host) {
        String strategy = strategies.get(host);
        return strategy == null ? "" : strategy;
    }

    public void setStrategies(Map<String, String> hostStrategies) {
        // This replaces rather than merges, so hosts missing from the new map lose their strategy.
        strategies.clear();
        strategies.putAll(hostStrategies);
    }

    public HttpStatReporter getStatReporter() {
        return statReporter;
    }

    /** The adjustment added to the IP's own weight. */
    public int getIpWeight(String ip) {
        Integer weight = ipWeights.get(ip);
        // This is 0 for an IP that has never failed.
        return weight == null ? 0 : weight;
    }
}
