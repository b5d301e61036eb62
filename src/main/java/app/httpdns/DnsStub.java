/*
 * Wraps an OkHttp-style Dns so that host lookups go through a HeyCenter when one is given, and
 * straight to the wrapped Dns when it is null. configure stores the port, URL, HTTP DNS flag and
 * retry flag that lookup later passes to HeyCenter.lookup, along with a HostLookup callback bound
 * to the wrapped Dns. lookup flattens the returned IpInfo entries into one address list and
 * records the first entry's DNS type for getDnsType. reportDns sends a route's outcome to the
 * DnsReporter component, and reset restores the defaults. The fields are shared mutable state, so
 * a stub carries the settings of its latest configure.
 */
package app.httpdns;

import app.common.Logger;
import app.common.model.DnsType;
import app.common.Components.DnsReporter;
import app.net.util.NetUtil;
import app.httpdns2.HostState;

import com.heytap.nearx.okhttp3.Dns;
import com.heytap.nearx.okhttp3.Request;
import com.heytap.nearx.okhttp3.Route;
import com.heytap.nearx.tap.RequestTracker;
import com.heytap.nearx.tap.RequestUtil;
import com.heytap.nearx.taphttp.core.HeyCenter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;

public final class DnsStub implements Dns {
  private final HeyCenter center;
  private final Dns dns;

  /**
   * Port handed to HeyCenter.lookup; 80 until configure sets it, and again after reset.
   */
  private int port;

  private String url;

  /**
   * DNS type of the last non-empty center lookup; configure and reset return it to local.
   */
  private int dnsType;

  private boolean useHttpDns;

  /**
   * True when RequestTracker counts at least one earlier attempt for the configured request.
   */
  private boolean retry;

  public DnsStub(HeyCenter heyCenter, Dns dns) {
    Intrinsics.checkParameterIsNotNull(dns, "dns");
    this.center = heyCenter;
    this.dns = dns;
    port = 80;
    url = "";
  }


  public final int getDnsType() {
    return this.dnsType;
  }

  /**
   * Resets dnsType to local before each request; with a null request, url, useHttpDns and retry keep
   * their previous values.
   */
  public final void configure(int port, Request request) {
    this.port = port;
    dnsType = DnsType.TYPE_LOCAL.getValue();
    if (request != null) {
      String url = request.url.toString();
      Intrinsics.checkExpressionValueIsNotNull(url, "it.url.toString()");
      this.url = url;
      useHttpDns = RequestUtil.Companion.isHttpDnsEnabled(request);
      retry = RequestTracker.INSTANCE.getRetryCount(request) > 0;
    }
  }

  public final void reportDns(Route route, HostState result) {
    Intrinsics.checkParameterIsNotNull(route, "route");
    Intrinsics.checkParameterIsNotNull(result, "result");
    String url = route.address().url().toString();
    Intrinsics.checkExpressionValueIsNotNull(url, "route.address().url().toString()");

    InetSocketAddress socketAddress = route.socketAddress();
    Intrinsics.checkExpressionValueIsNotNull(socketAddress, "route.socketAddress()");
    InetAddress address = socketAddress.getAddress();
    // A socket address with no resolved InetAddress has no host address, so the report carries an
    // empty IP string instead of null.
    String ip = address == null ? null : address.getHostAddress();
    if (ip == null) {
      ip = "";
    }

    int type = route.dnsType;

    final HeyCenter center = this.center;
    // Without a center, or with no DnsReporter component, the result is not reported.
    if (center != null) {
      DnsReporter dnsReporter = center.getComponent(DnsReporter.class);
      if (dnsReporter != null) {
        dnsReporter.reportResult(url, ip, type, result.getReady(), result.getPending(), NetUtil.stringOrEmpty(result.getClientIp()));
      }
    }
  }

  public final void reset() {
    dnsType = DnsType.TYPE_LOCAL.getValue();
    port = 80;
    useHttpDns = false;
    retry = false;
    url = "";
  }

  public final Dns getDns() {
    return dns;
  }

  @NotNull
  @Override
  public List<InetAddress> lookup(@NotNull String hostname)
      throws UnknownHostException {
    Intrinsics.checkParameterIsNotNull(hostname, "hostname");
    HeyCenter secureCenter = this.center;
    // With no center the wrapped Dns answers directly, and dnsType is not updated.
    if (secureCenter == null) {
      List<InetAddress> lookup = dns.lookup(hostname);
      Intrinsics.checkExpressionValueIsNotNull(lookup, "dns.lookup(hostname)");
      return lookup;
    }
    // The HostLookup callback lets the center resolve through the wrapped Dns; entries it produces
    // are tagged local.
    List<IpInfo> ipList = secureCenter
        .lookup(hostname, port, useHttpDns, url, retry,
            new HostLookup(this, hostname)
        );

    // A null or empty result returns an empty list instead of throwing UnknownHostException, and
    // dnsType is not updated.
    if (ipList == null || ipList.isEmpty()) {
      Logger.info$default(center.getLogger(), "DnsStub", "hey dns lookup is empty", null, null, 12, null);
      return new ArrayList<>();
    }

    IpInfo first = CollectionsKt.firstOrNull(ipList);
    // Only the first entry's type is kept: entries of types A then B record A for the whole
    // lookup.
    dnsType = first != null ? first.getDnsType() : DnsType.TYPE_LOCAL.getValue();

    List<InetAddress> addresses = new ArrayList<InetAddress>();
    Iterator<IpInfo> iterator = ipList.iterator();
    // An IpInfo may carry several addresses; entries with a null list are skipped, and order
    // follows the IpInfo list, then each inner list.
    while (iterator.hasNext()) {
      List<InetAddress> inetAddressList = iterator.next().getInetAddressList();
      if (inetAddressList != null) {
        for (InetAddress address : inetAddressList) {
          Intrinsics.checkExpressionValueIsNotNull(address, "it");
          addresses.add(address);
        }
      }
    }
    return addresses;
  }

  public static final class DnsStubFactory {
    private DnsStubFactory() {
    }

    /**
     * 代理Dns
     */
    @JvmStatic
    public final Dns create(@NotNull Dns dns, HeyCenter heyCenter) {
      Intrinsics.checkParameterIsNotNull(dns, "dns");
      // Unwrapping an existing stub stops stubs from nesting, so wrapping twice gives one layer
      // over the original Dns, bound to the newer center.
      if (dns instanceof DnsStub) {
        return new DnsStub(heyCenter, ((DnsStub) dns).getDns());
      } else {
        return new DnsStub(heyCenter, dns);
      }
    }
  }

  public static final DnsStubFactory factory = new DnsStubFactory();

  @JvmStatic
  public static final Dns wrap(@NotNull Dns delegate, HeyCenter heyCenter) {
    return DnsStub.factory.create(delegate, heyCenter);
  }
}
