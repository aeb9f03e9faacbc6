package app.torvador.gateway;

/**
 * Empty class; it declares no members, fields or methods.
 */
public final class TorvaDorApplication_ComponentTreeDeps {
}
