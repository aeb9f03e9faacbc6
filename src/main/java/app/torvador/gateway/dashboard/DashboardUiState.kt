/*
 * Holds, as one immutable value, all the dashboard screen shows; the defaults describe the first
 * render before data arrives, with loading set, lists empty and plan "free".
 */
package app.torvador.gateway.dashboard

import app.torvador.gateway.sms.SimInfo

/**
 * Every field is a val, so updates produce a new instance through copy.
 */
data class DashboardUiState(
    val deviceName: String = "",
    val deviceId: String = "",
    val online: Boolean = false,
    val gatewayEnabled: Boolean = true,
    val receiveSms: Boolean = true,
    val sims: List<SimInfo> = emptyList(),
    val simRows: List<SimRow> = emptyList(),
    val userGreetingName: String = "",
    val plan: String = "free",
    val notificationForwarding: Boolean = false,
    val notificationAccessGranted: Boolean = false,
    val notificationAppsCount: Int = 0,
    val hasInactiveDevice: Boolean = false,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val errorMessage: String? = null,
)
