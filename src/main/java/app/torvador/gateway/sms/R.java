package app.torvador.gateway.sms;

public final class R {
    private R() {}
}
