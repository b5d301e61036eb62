/*
 * Wraps an EventListener.Factory so that each call gets a StatEventListener built around the
 * wrapped factory's listener, together with the center's dispatcher and HttpStatHelper. wrap and
 * Companion.create first unwrap an existing StatEventListenerFactory, so repeated wrapping keeps a
 * single layer bound to the latest center.
 */
package app.httpdns;

import com.heytap.nearx.okhttp3.Call;
import com.heytap.nearx.okhttp3.EventListener;
import com.heytap.nearx.taphttp.core.HeyCenter;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;

import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class StatEventListenerFactory implements EventListener.Factory {
  public static final Factory Companion = new Factory();
  private final EventListener.Factory delegate;
  private final HeyCenter center;

  private StatEventListenerFactory(EventListener.Factory delegate, HeyCenter heyCenter) {
    this.delegate = delegate;
    this.center = heyCenter;
  }

  public final EventListener.Factory getDelegate() {
    return delegate;
  }

  @NotNull
  @Override
  public EventListener create(@NotNull Call call) {
    Intrinsics.checkParameterIsNotNull(call, "call");
    final HttpStatHelper statHelper;
    HeyCenter heyCenter = center;
    // With no center, the listener is built with null for both the dispatcher and the stat helper.
    if (heyCenter != null) {
      statHelper = heyCenter.getComponent(HttpStatHelper.class);
    } else {
      statHelper = null;
    }
    // The delegate listener is created anew for every call, so each call gets its own pair of
    // listeners.
    return new StatEventListener(
        delegate.create(call),
        center != null ? center.dispatcher() : null,
        statHelper);
  }

  public static final class Factory {

    private Factory() {
    }

    /**
     * 代理EventListener.Factory
     */
    @NotNull
    @JvmStatic
    public final EventListener.Factory create(@NotNull EventListener.Factory delegate, HeyCenter heyCenter) {
      Intrinsics.checkParameterIsNotNull(delegate, "delegate");
      // Re-wrapping uses the inner delegate: wrap(wrap(f, a), b) gives one factory over f bound to
      // b.
      if (delegate instanceof StatEventListenerFactory) {
        EventListener.Factory factory = ((StatEventListenerFactory) delegate).getDelegate();
        return new StatEventListenerFactory(factory, heyCenter);
      } else {
        return new StatEventListenerFactory(delegate, heyCenter);
      }
    }
  }

  @NotNull
  @JvmStatic
  public static final EventListener.Factory wrap(@NotNull EventListener.Factory delegate, HeyCenter heyCenter) {
    return StatEventListenerFactory.Companion.create(delegate, heyCenter);
  }
}
