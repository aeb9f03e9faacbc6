package app.torvador.gateway.sms;

import app.torvador.gateway.sms.internal.SmsSendTracker;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Field injector for SmsGatewayService, which is created by the platform and cannot take
 * constructor injection.
 */
public final class SmsGatewayService_MembersInjector implements MembersInjector<SmsGatewayService> {
  private final Provider<SmsSendTracker> trackerProvider;

  public SmsGatewayService_MembersInjector(Provider<SmsSendTracker> trackerProvider) {
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<SmsGatewayService> create(Provider<SmsSendTracker> trackerProvider) {
    return new SmsGatewayService_MembersInjector(trackerProvider);
  }

  @Override
  public void injectMembers(SmsGatewayService instance) {
    // Runs after the service exists; tracker is unset until this call.
    injectTracker(instance, trackerProvider.get());
  }

  public static void injectTracker(SmsGatewayService instance, SmsSendTracker tracker) {
    // Writes the field directly, so tracker must stay non-private and non-final.
    instance.tracker = tracker;
  }
}
