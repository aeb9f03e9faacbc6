package app.torvador.gateway.sms;

import app.torvador.gateway.relay.DeviceTokenStore;
import app.torvador.gateway.sms.routing.DeviceTokenProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory wrapping the SmsModule method that turns a DeviceTokenStore into a DeviceTokenProvider.
 */
public final class SmsModule_ProvideDeviceTokenProvider$sms_pushferryReleaseFactory implements Factory<DeviceTokenProvider> {
  private final Provider<DeviceTokenStore> tokenStoreProvider;

  public SmsModule_ProvideDeviceTokenProvider$sms_pushferryReleaseFactory(Provider<DeviceTokenStore> tokenStoreProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public DeviceTokenProvider get() {
    return provideDeviceTokenProvider$sms_pushferryRelease(tokenStoreProvider.get());
  }

  public static SmsModule_ProvideDeviceTokenProvider$sms_pushferryReleaseFactory create(
      Provider<DeviceTokenStore> tokenStoreProvider) {
    return new SmsModule_ProvideDeviceTokenProvider$sms_pushferryReleaseFactory(tokenStoreProvider);
  }

  public static DeviceTokenProvider provideDeviceTokenProvider$sms_pushferryRelease(DeviceTokenStore tokenStore) {
    // checkNotNullFromProvides throws if the module returns null, so a null binding fails at
    // injection, not at first use.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideDeviceTokenProvider$sms_pushferryRelease(tokenStore));
  }
}
