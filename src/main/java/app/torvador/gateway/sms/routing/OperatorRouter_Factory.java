package app.torvador.gateway.sms.routing;

import app.torvador.gateway.sms.MultiSimSelector;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for OperatorRouter; each get() builds a new instance, so any scoping or sharing
 * must come from the component, not this class.
 */
public final class OperatorRouter_Factory implements Factory<OperatorRouter> {
  private final Provider<RoutingApi> routingApiProvider;

  private final Provider<MultiSimSelector> multiSimSelectorProvider;

  public OperatorRouter_Factory(Provider<RoutingApi> routingApiProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider) {
    this.routingApiProvider = routingApiProvider;
    this.multiSimSelectorProvider = multiSimSelectorProvider;
  }

  @Override
  public OperatorRouter get() {
    // Both providers are queried on every call, so their own scoping decides whether dependencies
    // are shared across routers.
    return newInstance(routingApiProvider.get(), multiSimSelectorProvider.get());
  }

  public static OperatorRouter_Factory create(Provider<RoutingApi> routingApiProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider) {
    return new OperatorRouter_Factory(routingApiProvider, multiSimSelectorProvider);
  }

  /**
   * Lets callers build a router from already-resolved dependencies without going through
   * providers.
   */
  public static OperatorRouter newInstance(RoutingApi routingApi,
      MultiSimSelector multiSimSelector) {
    return new OperatorRouter(routingApi, multiSimSelector);
  }
}
