/*
 * Prepares process-wide work at startup. After injection it installs the logcat logger, starts
 * WorkManager with the Hilt worker factory, re-arms pending scheduled messages on a background
 * coroutine, and schedules force-stop jobs. It then starts push and the SIM-list sync, and
 * launches the SMS gateway service. Logger setup comes first so that messages from the later
 * steps, such as a re-arm failure, reach logcat.
 */
package app.torvador.gateway

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.WorkManager
import app.torvador.gateway.core.LogLevel
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.ForceStopScheduler
import app.torvador.gateway.relay.ScheduledSmsScheduler
import app.torvador.gateway.relay.push.PushBootstrap
import app.torvador.gateway.relay.push.PushTokenSyncer
import app.torvador.gateway.sims.SimListSyncer
import app.torvador.gateway.sms.SmsGatewayService
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class TorvaDorApplication : Hilt_TorvaDorApplication() {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    @Inject
    lateinit var simListSyncer: SimListSyncer

    @Inject
    lateinit var scheduledSmsScheduler: ScheduledSmsScheduler

    @Inject
    lateinit var forceStopScheduler: ForceStopScheduler

    @Inject
    lateinit var pushTokenSyncer: PushTokenSyncer

    override fun onCreate() {
        // The Hilt base class injects the lateinit fields here, so none of them may be read before
        // this call.
        super.onCreate()
        installCoreLogger()
        // The worker factory is set here, at startup, so that workers created later can get their
        // dependencies from Hilt.
        WorkManager.initialize(this, Configuration.Builder().setWorkerFactory(workerFactory).build())
        rearmScheduledMessages()
        forceStopScheduler.scheduleAll()
        PushBootstrap.init(this, pushTokenSyncer)
        simListSyncer.sync()
        // Keeps a collector on the SMS send tracker's delivery events.
        runCatching { startService(Intent(this, SmsGatewayService::class.java)) }
    }

    /** Re-arms all still-pending scheduled messages on app start, off the main thread. */
    private fun rearmScheduledMessages() {
        // The scope is never kept or cancelled, so the re-arm runs to completion on an IO thread
        // while onCreate returns at once.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The catch logs a failure rather than letting it reach the process's
                // uncaught-exception handler.
                scheduledSmsScheduler.rearmAll()
            } catch (e: Exception) {
                Logger.e("TorvaDorApplication", "failed to re-arm scheduled messages", e)
            }
        }
    }

    /** Routes the core Logger through Android's logcat, with debug output disabled. */
    private fun installCoreLogger() {
        Logger.debugEnabled = false
        Logger.sink = Logger.Sink { level, tag, message, throwable ->
            when (level) {
                LogLevel.DEBUG -> Log.d(tag, message, throwable)
                LogLevel.INFO -> Log.i(tag, message, throwable)
                LogLevel.WARN -> Log.w(tag, message, throwable)
                LogLevel.ERROR -> Log.e(tag, message, throwable)
            }
        }
    }
}
