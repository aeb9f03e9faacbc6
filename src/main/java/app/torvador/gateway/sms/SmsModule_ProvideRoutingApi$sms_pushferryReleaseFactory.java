package app.torvador.gateway.sms;

import app.torvador.gateway.sms.routing.DeviceTokenProvider;
import app.torvador.gateway.sms.routing.RoutingApi;
import app.torvador.gateway.sms.routing.RoutingConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

import javax.inject.Provider;

/**
 * Factory building RoutingApi from the HTTP client, routing config and device token provider.
 */
public final class SmsModule_ProvideRoutingApi$sms_pushferryReleaseFactory implements Factory<RoutingApi> {
  private final Provider<HttpClient> httpClientProvider;

  private final Provider<RoutingConfig> configProvider;

  private final Provider<DeviceTokenProvider> deviceTokenProvider;

  public SmsModule_ProvideRoutingApi$sms_pushferryReleaseFactory(Provider<HttpClient> httpClientProvider,
      Provider<RoutingConfig> configProvider, Provider<DeviceTokenProvider> deviceTokenProvider) {
    this.httpClientProvider = httpClientProvider;
    this.configProvider = configProvider;
    this.deviceTokenProvider = deviceTokenProvider;
  }

  @Override
  public RoutingApi get() {
    // Arguments follow the module method's parameter order; all three providers are resolved on
    // every get(), and any of them failing aborts construction.
    return provideRoutingApi$sms_pushferryRelease(httpClientProvider.get(), configProvider.get(), deviceTokenProvider.get());
  }

  public static SmsModule_ProvideRoutingApi$sms_pushferryReleaseFactory create(Provider<HttpClient> httpClientProvider,
      Provider<RoutingConfig> configProvider, Provider<DeviceTokenProvider> deviceTokenProvider) {
    return new SmsModule_ProvideRoutingApi$sms_pushferryReleaseFactory(httpClientProvider, configProvider, deviceTokenProvider);
  }

  public static RoutingApi provideRoutingApi$sms_pushferryRelease(HttpClient httpClient, RoutingConfig config,
      DeviceTokenProvider deviceTokenProvider) {
    // A null from the module method raises an exception here instead of propagating.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideRoutingApi$sms_pushferryRelease(httpClient, config, deviceTokenProvider));
  }
}
