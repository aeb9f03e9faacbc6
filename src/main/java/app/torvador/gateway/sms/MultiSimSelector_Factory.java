package app.torvador.gateway.sms;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for MultiSimSelector; the only input is the Context supplied by the graph.
 */
public final class MultiSimSelector_Factory implements Factory<MultiSimSelector> {
  private final Provider<Context> contextProvider;

  public MultiSimSelector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MultiSimSelector get() {
    // A new selector is built on every call unless the binding is scoped elsewhere.
    return newInstance(contextProvider.get());
  }

  public static MultiSimSelector_Factory create(Provider<Context> contextProvider) {
    return new MultiSimSelector_Factory(contextProvider);
  }

  public static MultiSimSelector newInstance(Context context) {
    return new MultiSimSelector(context);
  }
}
