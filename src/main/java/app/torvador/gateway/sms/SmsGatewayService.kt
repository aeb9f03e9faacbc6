/*
 * A started service that cannot be bound. From onCreate until onDestroy, it collects the shared
 * SmsSendTracker's delivery events on the main thread and logs each one.
 */
package app.torvador.gateway.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.torvador.gateway.core.Logger
import app.torvador.gateway.sms.internal.SmsSendTracker
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Keeps a collector on the send tracker's delivery events while the gateway runs, so the
 * SENT / DELIVERED / failed outcome of each part is logged.
 */
@AndroidEntryPoint(Service::class)
class SmsGatewayService : Hilt_SmsGatewayService() {

    @Inject
    internal lateinit var tracker: SmsSendTracker

    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // Launched after super.onCreate, which is where Hilt injects tracker, so the lateinit
        // field is set before it is read.
        scope.launch {
            tracker.deliveries.collect { event -> Logger.i(logTag, "delivery event: $event") }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope stops the collector, so it does not outlive the service.
        scope.cancel()
        super.onDestroy()
    }

    private val logTag = "SmsGatewayService"
}
