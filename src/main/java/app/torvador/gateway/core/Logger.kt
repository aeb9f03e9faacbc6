package app.torvador.gateway.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The level a log line carries; the sink maps it to the platform's own. */
typealias LogLevel = Logger.Level

/**
 * Central structured logging.
 *
 *  - DEBUG is gated by [debugEnabled].
 *  - Errors carry the throwable so stack traces are captured once, not swallowed.
 */
object Logger {

    enum class Level { DEBUG, INFO, WARN, ERROR }

    /** Defaults to false so DEBUG lines are dropped unless enabled. */
    @Volatile
    var debugEnabled: Boolean = false

    /**
     * Optional sink. When null, lines go to stdout.
     */
    @Volatile
    var sink: Sink? = null

    fun interface Sink {
        fun log(level: Level, tag: String, message: String, throwable: Throwable?)
    }

    fun d(tag: String, message: String) {
        if (debugEnabled) emit(Level.DEBUG, tag, message, null)
    }

    fun i(tag: String, message: String) = emit(Level.INFO, tag, message, null)

    fun w(tag: String, message: String, throwable: Throwable? = null) =
        emit(Level.WARN, tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        emit(Level.ERROR, tag, message, throwable)

    /** Recent log lines (oldest first). */
    fun recentLog(): String = synchronized(bufferLock) { buffer.joinToString("\n") }

    /** Drops the buffered log lines. */
    fun clearLog() = synchronized(bufferLock) { buffer.clear() }

    private const val BUFFER_CAPACITY = 400
    /**
     * Holds at most BUFFER_CAPACITY lines; the oldest line is dropped first.
     */
    private val buffer = ArrayDeque<String>(BUFFER_CAPACITY)
    private val bufferLock = Any()
    /**
     * SimpleDateFormat is not thread-safe, so each format call locks on it.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    private fun record(level: Level, tag: String, message: String, throwable: Throwable?) {
        val time = synchronized(stamp) { stamp.format(Date()) }
        // Only the throwable's class and message go into the buffer; the stack trace is printed
        // only on stdout.
        val cause = throwable?.let { " | ${it::class.simpleName}: ${it.message ?: ""}" }.orEmpty()
        val line = "$time ${level.name.first()}/$tag: $message$cause"
        synchronized(bufferLock) {
            // The check and the add run under one lock, so the size never passes 400.
            if (buffer.size >= BUFFER_CAPACITY) buffer.removeFirst()
            buffer.addLast(line)
        }
    }

    private fun emit(level: Level, tag: String, message: String, throwable: Throwable?) {
        // Always retained in the in-memory buffer.
        record(level, tag, message, throwable)
        // Read once, so a concurrent change to sink cannot null it between check and call.
        val current = sink
        if (current != null) {
            // With a sink set, nothing is printed to stdout.
            current.log(level, tag, message, throwable)
            return
        }
        println("${level.name.first()}/$tag: $message")
        throwable?.printStackTrace()
    }
}
