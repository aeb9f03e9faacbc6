package app.torvador.gateway.server;

public final class R {
    private R() {}
}
