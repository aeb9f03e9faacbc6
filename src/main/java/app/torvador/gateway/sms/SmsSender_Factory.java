package app.torvador.gateway.sms;

import android.content.Context;

import app.torvador.gateway.sms.internal.ISmsDispatcher;
import app.torvador.gateway.sms.internal.SmsSendTracker;
import app.torvador.gateway.sms.routing.OperatorRouter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for SmsSender, combining context, SIM selector, dispatcher, tracker and operator router.
 */
public final class SmsSender_Factory implements Factory<SmsSender> {
  private final Provider<Context> contextProvider;

  private final Provider<MultiSimSelector> multiSimSelectorProvider;

  private final Provider<ISmsDispatcher> dispatcherProvider;

  private final Provider<SmsSendTracker> trackerProvider;

  private final Provider<OperatorRouter> operatorRouterProvider;

  public SmsSender_Factory(Provider<Context> contextProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider,
      Provider<ISmsDispatcher> dispatcherProvider,
      Provider<SmsSendTracker> trackerProvider,
      Provider<OperatorRouter> operatorRouterProvider) {
    this.contextProvider = contextProvider;
    this.multiSimSelectorProvider = multiSimSelectorProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.trackerProvider = trackerProvider;
    this.operatorRouterProvider = operatorRouterProvider;
  }

  @Override
  public SmsSender get() {
    // All five providers are resolved on each call in constructor order; a new SmsSender results
    // each time unless scoped elsewhere.
    return newInstance(contextProvider.get(), multiSimSelectorProvider.get(), dispatcherProvider.get(), trackerProvider.get(), operatorRouterProvider.get());
  }

  public static SmsSender_Factory create(Provider<Context> contextProvider,
      Provider<MultiSimSelector> multiSimSelectorProvider,
      Provider<ISmsDispatcher> dispatcherProvider,
      Provider<SmsSendTracker> trackerProvider,
      Provider<OperatorRouter> operatorRouterProvider) {
    return new SmsSender_Factory(contextProvider, multiSimSelectorProvider, dispatcherProvider, trackerProvider, operatorRouterProvider);
  }

  /**
   * Parameter order must stay aligned with the SmsSender constructor, since arguments are passed
   * positionally.
   */
  public static SmsSender newInstance(Context context, MultiSimSelector multiSimSelector,
      ISmsDispatcher dispatcher, SmsSendTracker tracker, OperatorRouter operatorRouter) {
    return new SmsSender(context, multiSimSelector, dispatcher, tracker, operatorRouter);
  }
}
