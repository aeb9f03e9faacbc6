package app.torvador.gateway.sms;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.ktor.client.HttpClient;

/**
 * Stateless factory for the module's HttpClient; one shared instance serves every request.
 */
public final class SmsModule_ProvideHttpClient$sms_pushferryReleaseFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return provideHttpClient$sms_pushferryRelease();
  }

  public static SmsModule_ProvideHttpClient$sms_pushferryReleaseFactory create() {
    // Returns the lazily created holder singleton rather than allocating a factory.
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient provideHttpClient$sms_pushferryRelease() {
    // Each call invokes the module again; whether the client is reused depends on scoping, not on
    // this factory.
    return Preconditions.checkNotNullFromProvides(SmsModule.INSTANCE.provideHttpClient$sms_pushferryRelease());
  }

  private static final class InstanceHolder {
    private static final SmsModule_ProvideHttpClient$sms_pushferryReleaseFactory INSTANCE = new SmsModule_ProvideHttpClient$sms_pushferryReleaseFactory();
  }
}
