package app.torvador.gateway;

/**
 * Implementations fill MainActivity's injected members; each call injects into the given instance.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
