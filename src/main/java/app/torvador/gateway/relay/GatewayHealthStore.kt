package app.torvador.gateway.relay

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The in-memory, observable holder for the current [GatewayHealth] snapshot.
 *
 * Seeded with [GatewayHealth.UNKNOWN] so readers have a well-defined value before the first
 * self-check completes after process start.
 */
@Singleton
class GatewayHealthStore @Inject constructor() {

    /**
     * MutableStateFlow drops an update equal to the current value, so identical consecutive
     * snapshots do not re-notify collectors.
     */
    private val _health = MutableStateFlow(GatewayHealth.UNKNOWN)

    /** Observable health snapshot. */
    val health: StateFlow<GatewayHealth> = _health.asStateFlow()

    /**
     * Replaces the current snapshot. Called by [GatewayHealthMonitor] after each self-check.
     */
    fun update(health: GatewayHealth) {
        // Assigning value is thread-safe, and readers always see the latest snapshot; intermediate
        // ones can be skipped.
        _health.value = health
    }
}
