package app.torvador.gateway.rules;

public final class R {
    private R() {}
}
