package app.torvador.gateway.sms;

import app.torvador.gateway.sms.internal.SmsSendTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Stateless factory for SmsSendTracker; the same binding feeds both SmsSender and the service
 * field injector.
 */
public final class SmsModule_ProvideSmsSendTracker$sms_pushferryReleaseFactory implements Factory<SmsSendTracker> {
  @Override
  public SmsSendTracker get() {
    return provideSmsSendTracker$sms_pushferryRelease();
  }

  public static SmsModule_ProvideSmsSendTracker$sms_pushferryReleaseFactory create() {
    // Single factory instance via the lazy holder class.
    return InstanceHolder.INSTANCE;
  }

  public static SmsSendTracker provideSmsSendTracker$sms_pushferryRelease() {
    // Rejects a null tracker from the module with an exception at provision time.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideSmsSendTracker$sms_pushferryRelease());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideSmsSendTracker$sms_pushferryReleaseFactory INSTANCE = new SmsModule_ProvideSmsSendTracker$sms_pushferryReleaseFactory();
  }
}
