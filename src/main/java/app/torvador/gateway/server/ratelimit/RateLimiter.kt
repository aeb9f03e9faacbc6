/*
 * Counts requests per client and route group in fixed time windows. Two concurrent maps share the
 * key "client|group": one holds each window's start time and the other holds its running count.
 * Callers pass their own limit and window length, and the companion supplies the group names and
 * their limits.
 */
package app.torvador.gateway.server.ratelimit

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * In-memory fixed-window counter. Key: client key +
 * route_group (messages, read, templates, webhooks).
 */
class RateLimiter {
    private val counters = ConcurrentHashMap<String, AtomicInteger>()
    private val windowStart = ConcurrentHashMap<String, Long>()

    fun allow(
        clientKey: String,
        routeGroup: String,
        limitPerWindow: Int,
        windowMs: Long,
    ): Boolean {
        val key = "$clientKey|$routeGroup"
        val now = System.currentTimeMillis()
        val start = windowStart[key]
        // A missing or expired window restarts at now with its count set to zero. With 60000 ms, a
        // call exactly 60000 ms after the start opens a new window.
        if (start == null || now - start >= windowMs) {
            windowStart[key] = now
            counters.computeIfAbsent(key) { AtomicInteger(0) }.set(0)
        }
        // The first call in a window yields 1, so with a limit of 30 the 31st call returns false.
        // Refused calls still raise the count.
        val n = counters[key]!!.incrementAndGet()
        return n <= limitPerWindow
    }

    companion object {
        const val GROUP_MESSAGES = "messages"
        const val GROUP_READ = "read"
        const val GROUP_TEMPLATES = "templates"
        const val GROUP_WEBHOOKS = "webhooks"

        const val LIMIT_MESSAGES = 30

        const val LIMIT_READ = 600

        const val LIMIT_WEBHOOKS = 10

        const val LIMIT_TEMPLATES = 10

        const val WINDOW_MS = 60_000L
    }
}
