/*
 * States of the test SMS send; only Failed carries data, the failure reason.
 */
package app.torvador.gateway.onboarding

/**
 * Test-SMS send state.
 */
sealed interface TestSmsState {
    data object Idle : TestSmsState
    data object Sending : TestSmsState
    data object Success : TestSmsState
    data class Failed(val reason: String) : TestSmsState
}
