/*
 * Adapts the stub's wrapped Dns into the one-argument function that HeyCenter.lookup can call with
 * a host name. lookupHost resolves the host through that Dns and turns each returned address into
 * its own IpInfo, tagged with the local DNS type.
 */
package app.httpdns;

import app.common.model.DnsType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.httpdns.IpInfo;

import org.jetbrains.annotations.NotNull;

final class HostLookup extends Lambda<List<? extends okhttp3.httpdns.IpInfo>> implements Function1<String, List<? extends okhttp3.httpdns.IpInfo>> {
  final DnsStub stub;

  final String hostname;

  HostLookup(DnsStub stub, String hostname) {
    super(1);
    this.stub = stub;
    this.hostname = hostname;
  }

  @NotNull
  public final List<okhttp3.httpdns.IpInfo> lookupHost(@NotNull String host) {
    try {
      List<InetAddress> lookup;
      Intrinsics.checkParameterIsNotNull(host, "host");
      lookup = stub.getDns().lookup(host);
      Intrinsics.checkExpressionValueIsNotNull(lookup, "dns.lookup(host)");

      // Pre-sized to the lookup result's size, because exactly one IpInfo is added per address.
      ArrayList<okhttp3.httpdns.IpInfo> result = new ArrayList<okhttp3.httpdns.IpInfo>(
          CollectionsKt.collectionSizeOrDefault(lookup, 10));

      for (InetAddress it : lookup) {
        // The IpInfo is keyed by the hostname captured at construction, not by the host argument,
        // so the two agree only when the center passes the same name back.
        okhttp3.httpdns.IpInfo info = new okhttp3.httpdns.IpInfo(hostname, DnsType.TYPE_LOCAL.getValue());
        info.setInetAddress(it);
        info.setInetAddressList(new CopyOnWriteArrayList(CollectionsKt.listOf(it)));
        result.add(info);
      }
      return result;
    } catch (Throwable thrown) {
      // Any failure, including UnknownHostException from the wrapped Dns, leaves lookupHost as
      // originally thrown.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public List<? extends okhttp3.httpdns.IpInfo> invoke(String host) {
    return lookupHost(host);
  }

  // Rethrows checked lookup failures unchanged, since Function1 cannot declare them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
