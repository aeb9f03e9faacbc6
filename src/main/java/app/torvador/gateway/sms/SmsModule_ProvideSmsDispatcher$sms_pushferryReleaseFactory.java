package app.torvador.gateway.sms;

import app.torvador.gateway.sms.internal.ISmsDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for the ISmsDispatcher binding declared in SmsModule.
 */
public final class SmsModule_ProvideSmsDispatcher$sms_pushferryReleaseFactory implements Factory<ISmsDispatcher> {
  @Override
  public ISmsDispatcher get() {
    return provideSmsDispatcher$sms_pushferryRelease();
  }

  public static SmsModule_ProvideSmsDispatcher$sms_pushferryReleaseFactory create() {
    // Holder idiom gives one factory instance without synchronization.
    return InstanceHolder.INSTANCE;
  }

  public static ISmsDispatcher provideSmsDispatcher$sms_pushferryRelease() {
    // Null from the module triggers an exception, keeping the dispatcher binding non-null.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideSmsDispatcher$sms_pushferryRelease());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideSmsDispatcher$sms_pushferryReleaseFactory INSTANCE = new SmsModule_ProvideSmsDispatcher$sms_pushferryReleaseFactory();
  }
}
