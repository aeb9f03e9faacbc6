package app.torvador.gateway.sms.routing

import android.telephony.SubscriptionManager
import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.sms.MultiSimSelector
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides which SIM (subscription) should carry an outbound message
 * given the user's sim_routes configuration and the recipient's operator.
 *
 * Lookup chain:
 *   1. Detect operator from the phone number (via [RoutingApi.detect], falling back to DefCodeLookup).
 *   2. Look up sim_routes for that operator (cached in memory + timestamp).
 *   3. Return the subscription_id from the matching route.
 *
 * Returns SubscriptionManager.INVALID_SUBSCRIPTION_ID (-1) when no routing matches —
 * the caller falls back to its default behaviour.
 *
 * Cache: 5 minutes for the routes + per-phone-detect cache. Reset via [invalidate] when
 * routes change server-side.
 */
@Singleton
class OperatorRouter @Inject constructor(
    private val routingApi: RoutingApi,
    private val multiSimSelector: MultiSimSelector,
) {
    private val logTag = "OperatorRouter"

    private data class CachedDetect(val operator: DefCodeLookup.Operator, val cachedAtMs: Long)
    private data class CachedSimRoutes(val routes: List<RoutingApi.SimRoute>, val cachedAtMs: Long)

    /**
     * Keyed by the raw phone string, so two spellings of the same number are detected and cached
     * separately; entries are only removed by invalidate().
     */
    private val detectCache = ConcurrentHashMap<String, CachedDetect>()
    @Volatile private var simRoutesCache: CachedSimRoutes? = null
    private val cacheLock = Mutex()
    /**
     * 5 * 60 * 1000 = 300000 ms; shared by the detect cache and the routes cache.
     */
    private val cacheTtlMs = 5 * 60 * 1000L

    /**
     * Resolve the subscription_id this message should be routed through. Returns
     * SubscriptionManager.INVALID_SUBSCRIPTION_ID (-1) when:
     *  - sim_routes is empty
     *  - operator is UNKNOWN or OTHER
     *  - no route matches the detected operator
     *  - the matched route has no valid subscription (SIM removed)
     *
     * Side effect: logs the decision.
     */
    suspend fun resolveForPhone(phone: String): Int {
        val operator = resolveOperator(phone)
        // Checked before the routes fetch, so phones with no usable operator never trigger a
        // sim_routes request.
        if (operator == DefCodeLookup.Operator.UNKNOWN || operator == DefCodeLookup.Operator.OTHER) {
            Logger.i(logTag, "resolveForPhone phone=${redact(phone)} operator=$operator -> INVALID_SUBSCRIPTION_ID (no routing, caller falls back to default)")
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        val routes = resolveSimRoutes()
        if (routes.isEmpty()) {
            // No SIMs configured via sim_routes: nothing to route on.
            Logger.i(logTag, "resolveForPhone phone=${redact(phone)} operator=$operator -> INVALID_SUBSCRIPTION_ID (no SIMs configured)")
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        // With several routes for one operator, the first in server order wins.
        val match = routes.firstOrNull { it.operator == operator }
        if (match == null) {
            Logger.i(logTag, "resolveForPhone phone=${redact(phone)} operator=$operator -> INVALID_SUBSCRIPTION_ID (no SIM configured for this operator)")
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        if (match.subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            // The route exists but the SIM is currently not active.
            Logger.w(logTag, "resolveForPhone phone=${redact(phone)} operator=$operator -> matched route id=${match.id} but subId=INVALID (SIM removed?)")
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID
        }
        Logger.i(logTag, "resolveForPhone phone=${redact(phone)} operator=$operator -> subId=${match.subscriptionId} (slot=${match.slot} match_id=${match.id})")
        return match.subscriptionId
    }

    /** Reset all caches. Call this when sim_routes changes on the server. */
    fun invalidate() {
        // Clearing is not done under cacheLock; a fetch already in progress can still write its
        // result back right after this call.
        detectCache.clear()
        simRoutesCache = null
        Logger.i(logTag, "invalidate: both caches cleared")
    }

    private suspend fun resolveOperator(phone: String): DefCodeLookup.Operator {
        val now = System.currentTimeMillis()
        // Lock-free fast path: a fresh entry is returned without touching the Mutex. An entry
        // exactly cacheTtlMs old counts as expired, since the test is strict less-than.
        detectCache[phone]?.let { cached ->
            if (now - cached.cachedAtMs < cacheTtlMs) return cached.operator
        }
        return cacheLock.withLock {
            // Re-check inside the lock to avoid double-fetching for the same phone.
            detectCache[phone]?.let { cached ->
                if (System.currentTimeMillis() - cached.cachedAtMs < cacheTtlMs) return@withLock cached.operator
            }
            val result = routingApi.detect(phone)
            val op = when (result) {
                is CoreResult.Success -> result.value.operator
                is CoreResult.Failure -> {
                    Logger.w(logTag, "resolveOperator: detect failed for phone=${redact(phone)} reason=${result.error.message} -> falling back to local DefCodeLookup")
                    // Fall back to the local lookup instead of returning UNKNOWN, so a
                    // backend failure doesn't disable the user-configured route.
                    DefCodeLookup.operatorFor(phone)
                }
            }
            // Both the backend result and the local fallback are cached for the full TTL, so a
            // transient detect failure pins the DefCodeLookup answer for that phone for 5 minutes.
            detectCache[phone] = CachedDetect(op, System.currentTimeMillis())
            op
        }
    }

    private suspend fun resolveSimRoutes(): List<RoutingApi.SimRoute> {
        val now = System.currentTimeMillis()
        simRoutesCache?.let { cached ->
            if (now - cached.cachedAtMs < cacheTtlMs) return cached.routes
        }
        // One Mutex serializes every fetch, so a routes refresh waits behind any in-flight detect
        // call and vice versa; a slow backend delays every caller whose cache entry has expired.
        return cacheLock.withLock {
            simRoutesCache?.let { cached ->
                if (System.currentTimeMillis() - cached.cachedAtMs < cacheTtlMs) return@withLock cached.routes
            }
            val fetched = when (val result = routingApi.simRoutes()) {
                is CoreResult.Success -> result.value
                is CoreResult.Failure -> {
                    // The empty list is cached like a success, so resolveForPhone returns -1 for
                    // every phone until the entry expires or invalidate() runs, with no earlier
                    // retry.
                    Logger.w(logTag, "resolveSimRoutes: failed reason=${result.error.message} -> caching empty list for 5 min")
                    emptyList()
                }
            }
            simRoutesCache = CachedSimRoutes(fetched, System.currentTimeMillis())
            fetched
        }
    }
}
