package app.torvador.gateway.sms;

import app.torvador.gateway.sms.routing.RoutingConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for RoutingConfig; the module method takes no inputs.
 */
public final class SmsModule_ProvideRoutingConfig$sms_pushferryReleaseFactory implements Factory<RoutingConfig> {
  @Override
  public RoutingConfig get() {
    return provideRoutingConfig$sms_pushferryRelease();
  }

  public static SmsModule_ProvideRoutingConfig$sms_pushferryReleaseFactory create() {
    // Shared holder instance, created on first access through class initialization.
    return InstanceHolder.INSTANCE;
  }

  public static RoutingConfig provideRoutingConfig$sms_pushferryRelease() {
    // Fails fast with an exception if the module yields null for the config.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideRoutingConfig$sms_pushferryRelease());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideRoutingConfig$sms_pushferryReleaseFactory INSTANCE = new SmsModule_ProvideRoutingConfig$sms_pushferryReleaseFactory();
  }
}
