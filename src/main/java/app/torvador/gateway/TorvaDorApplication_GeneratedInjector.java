package app.torvador.gateway;

/**
 * Implementations fill TorvaDorApplication's injected members on the given instance.
 */
public interface TorvaDorApplication_GeneratedInjector {
  void injectTorvaDorApplication(TorvaDorApplication torvaDorApplication);
}
