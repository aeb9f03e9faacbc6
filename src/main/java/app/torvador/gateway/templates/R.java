package app.torvador.gateway.templates;

public final class R {
    private R() {}
}
