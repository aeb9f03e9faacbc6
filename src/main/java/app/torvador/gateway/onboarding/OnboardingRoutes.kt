/*
 * Route strings for the onboarding graph; the values match the literals the NavHost in
 * OnboardingActivity registers.
 */
package app.torvador.gateway.onboarding

/**
 * Route names for the onboarding navigation graph.
 */
object OnboardingRoutes {
    /**
     * Start destination.
     */
    const val Welcome = "welcome"
    const val PairCode = "pair_code"
    const val Permissions = "permissions"
    const val ConnectAccount = "connect"
    const val SetupDevice = "setup"
    const val TestSms = "test_sms"
    const val BackgroundWork = "background_work"
    const val NameSims = "name_sims"
    const val Success = "success"
}
