package app.torvador.gateway.sims;

import app.torvador.gateway.relay.DeviceTokenStore;
import app.torvador.gateway.sms.MultiSimSelector;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for SimListSyncer. Each get() asks both providers again, so scoping of the store
 * and selector decides whether instances are shared.
 */
public final class SimListSyncer_Factory implements Factory<SimListSyncer> {
  private final Provider<DeviceTokenStore> deviceTokenStoreProvider;

  private final Provider<MultiSimSelector> multiSimSelectorProvider;

  public SimListSyncer_Factory(Provider<DeviceTokenStore> deviceTokenStoreProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider) {
    this.deviceTokenStoreProvider = deviceTokenStoreProvider;
    this.multiSimSelectorProvider = multiSimSelectorProvider;
  }

  @Override
  public SimListSyncer get() {
    // Providers are read in constructor-parameter order; a reorder here must match newInstance and
    // the SimListSyncer constructor.
    return newInstance(deviceTokenStoreProvider.get(), multiSimSelectorProvider.get());
  }

  public static SimListSyncer_Factory create(
      Provider<DeviceTokenStore> deviceTokenStoreProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider) {
    return new SimListSyncer_Factory(deviceTokenStoreProvider, multiSimSelectorProvider);
  }

  /**
   * Static entry used when the caller already holds the dependencies, bypassing the providers.
   */
  public static SimListSyncer newInstance(DeviceTokenStore deviceTokenStore,
      MultiSimSelector multiSimSelector) {
    return new SimListSyncer(deviceTokenStore, multiSimSelector);
  }
}
