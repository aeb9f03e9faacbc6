package app.torvador.gateway.relay

import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import dagger.hilt.android.EntryPointAccessors
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Reports each incoming call's number to the cloud as `call:received` and lets the call through. */
class IncomingCallScreeningService : CallScreeningService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onScreenCall(callDetails: Call.Details) {
        respondToCall(callDetails, CallResponse.Builder().build())
        val incoming = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || callDetails.callDirection == Call.Details.DIRECTION_INCOMING
        val number = callDetails.handle?.schemeSpecificPart
        if (!incoming || number.isNullOrBlank()) return
        val relayClient = EntryPointAccessors.fromApplication(applicationContext, IncomingCallScreeningEntryPoint::class.java).relayClient()
        scope.launch { relayClient.sendCallReceived(number, Instant.now().toString()) }
    }
}
