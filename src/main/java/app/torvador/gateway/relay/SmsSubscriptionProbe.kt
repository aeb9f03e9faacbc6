package app.torvador.gateway.relay

/**
 * Abstract source of active SIM count and READ_PHONE_STATE permission state.
 */
interface SmsSubscriptionProbe {
    /**
     * Number of SIMs currently active.
     */
    fun activeSimCount(): Int
    fun hasReadPhoneState(): Boolean
}
