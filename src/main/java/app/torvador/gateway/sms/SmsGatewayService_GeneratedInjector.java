package app.torvador.gateway.sms;

/**
 * Hilt entry point through which the component fills the injected fields of SmsGatewayService.
 */
public interface SmsGatewayService_GeneratedInjector {
    void injectSmsGatewayService(SmsGatewayService service);
}
