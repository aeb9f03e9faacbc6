package app.torvador.gateway.host

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The host a phone would be, under Robolectric: starts the app (its Application, then its launcher
 * activity) and keeps the main looper running. The host's part and no more: each SMS the app hands
 * to the radio is printed and answered with the SENT broadcast, and a second later with DELIVERED;
 * lines on standard input play the network and the phone: `sms <phone> <text>` delivers an
 * incoming SMS, `call <phone>` rings the phone (screened by the app's call screening service) and
 * `push` delivers a push wake-up message. As the system it runs the services the app starts, fires
 * its alarms when due and reports a connected network to the app's network callbacks. Given
 * -Dgateway.server and -Dgateway.code, it first pairs as a user would on the Pair code screen.
 * Run by `./run.sh` (README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayHost {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val lines = ConcurrentLinkedQueue<String>()
    private val seen = HashSet<Any>()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    private val deliveries = ArrayList<Pair<Long, PendingIntent>>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val notified = HashSet<ConnectivityManager.NetworkCallback>()
    private val wifi = ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        ).forEach { shadowOf(this).addCapability(it) }
    }

    @Test fun run() {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        // What the phone has: one SIM, a Wi-Fi network, and the permissions its user granted.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
        )
        // What the user types on the Pair code screen, when the command is given a server and code.
        val server = System.getProperty("gateway.server")
        val code = System.getProperty("gateway.code")
        if (server != null && code != null) {
            val state = OnboardingState(app).apply { onServerUrlChange(server); onSixDigitCodeChange(code) }
            var result = runBlocking { PairingController.performPairing(app, state, emptyList()) }
            // A device of this name paired before: the user answers the rebind dialog with Replace.
            if ((result as? PairingResult.Rejected)?.code == "device_exists") {
                result = runBlocking { PairingController.performPairing(app, state, emptyList(), rebind = true) }
            }
            println("host: pairing with $server: $result")
            if (result is PairingResult.Success) state.completeOnboarding(result.deviceId)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        Thread({ generateSequence(::readLine).forEach(lines::add) }, "stdin").apply { isDaemon = true }.start()

        val seconds = System.getProperty("gateway.run.seconds")?.toLongOrNull()
        val end = if (seconds == null) Long.MAX_VALUE else System.currentTimeMillis() + seconds * 1000
        println("host: running" + (seconds?.let { " for $it s" } ?: "; Ctrl-C stops it"))
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // The looper's clock keeps pace with the wall clock, so delayed work comes due on time.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Thread.sleep(50)
            reportNetwork()
            runStartedServices()
            fireDueAlarms()
            answerRadio()
            lines.poll()?.let(::command)
        }
    }

    /** The system's part: runs the services the app starts and stops. */
    private fun runStartedServices() {
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        shadowApp.nextStoppedService?.let { intent ->
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
    }

    /** The system's part: fires the alarms that are due. */
    private fun fireDueAlarms() {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        for (alarm in shadowOf(alarms).scheduledAlarms) {
            val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
            if (alarm.triggerAtMs > (if (rtc) System.currentTimeMillis() else SystemClock.elapsedRealtime())) continue
            alarm.operation?.let { alarms.cancel(it); it.send() }
            alarm.onAlarmListener?.let { alarms.cancel(it); it.onAlarm() }
        }
    }

    /** The network's part: a connected Wi-Fi network, told to each network callback as it is registered. */
    private fun reportNetwork() {
        val network = connectivity.activeNetwork ?: return
        // Registered from other threads too: a copy that fails is taken again on the next turn.
        val callbacks = runCatching { shadowOf(connectivity).networkCallbacks.toList() }.getOrNull() ?: return
        notified.retainAll(callbacks.toSet())
        for (callback in callbacks.filter(notified::add)) {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, wifi)
            callback.onBlockedStatusChanged(network, false)
        }
    }

    /** Prints each new SMS handed to a radio and answers it as the radio would. */
    private fun answerRadio() {
        val now = System.currentTimeMillis()
        deliveries.filter { it.first <= now }.forEach { deliveries.remove(it); result(it.second) }
        for (subId in listOf(-1, 1)) {
            val radio = shadowOf(if (subId == -1) SmsManager.getDefault() else SmsManager.getSmsManagerForSubscriptionId(subId))
            radio.lastSentTextMessageParams?.takeIf(seen::add)?.let {
                println("radio: SMS to ${it.destinationAddress}: ${it.text}")
                report(listOfNotNull(it.sentIntent), listOfNotNull(it.deliveryIntent))
            }
            radio.lastSentMultipartTextMessageParams?.takeIf(seen::add)?.let {
                println("radio: SMS to ${it.destinationAddress} in ${it.parts.size} parts: ${it.parts.joinToString("")}")
                report(it.sentIntents.orEmpty(), it.deliveryIntents.orEmpty())
            }
        }
    }

    /** SENT now; the network's delivery report comes a second later. */
    private fun report(sent: List<PendingIntent>, delivered: List<PendingIntent>) {
        sent.forEach(::result)
        delivered.forEach { deliveries += System.currentTimeMillis() + 1000 to it }
    }

    /** One ordered broadcast at a time: Robolectric's receiver can't take a second before the first ends. */
    private fun result(pi: PendingIntent) {
        app.sendOrderedBroadcast(shadowOf(pi).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app's service declared for [action], made as the system would for one delivery. */
    private fun declaredService(action: String): ServiceController<out Service>? {
        val intent = Intent(action).setPackage(app.packageName)
        val name = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name ?: return null
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(name) as Class<Service>, intent.setClassName(app, name)).create()
    }

    /** The telephony's part: binds the call screening service and screens an incoming call from [phone]. */
    private fun ring(phone: String) {
        val controller = declaredService("android.telecom.CallScreeningService")?.bind()
            ?: return println("telephony: the app declares no call screening service")
        val service = controller.get() as CallScreeningService
        println("telephony: incoming call from $phone")
        service.onScreenCall(
            CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", phone, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).setState(Call.STATE_RINGING).build(),
        )
        val response = shadowOf(service).lastRespondToCallInput.orElse(null)?.callResponse
        println("telephony: the app " + when {
            response == null -> "gave no answer"
            response.disallowCall || response.rejectCall -> "blocked the call"
            else -> "allowed the call"
        })
        controller.unbind()  // not destroyed: Robolectric's call screening shadow can't run onDestroy
    }

    /** The push provider's part: delivers a wake-up message to the app's messaging service. */
    private fun push() {
        val controller = declaredService("com.google.firebase.MESSAGING_EVENT")
            ?: return println("push: the app declares no messaging service")
        println("push: wake-up message")
        (controller.get() as FirebaseMessagingService).onMessageReceived(RemoteMessage(mapOf("type" to "wake")))
        controller.destroy()
    }

    private fun command(line: String) {
        val parts = line.trim().split(Regex("\\s+"), limit = 3)
        if (parts.size == 3 && parts[0] == "sms") {
            println("network: SMS from ${parts[1]}: ${parts[2]}")
            app.sendBroadcast(
                Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                    .putExtra("pdus", arrayOf<Any>(deliverPdu(parts[1], parts[2])))
                    .putExtra("format", "3gpp")
                    .putExtra("subscription", 1),
            )
        } else if (parts.size == 2 && parts[0] == "call") {
            ring(parts[1])
        } else if (line.trim() == "push") {
            push()
        } else if (line.isNotBlank()) {
            println("host: unknown command; use: sms <phone> <text> | call <phone> | push")
        }
    }

    /** A GSM SMS-DELIVER PDU (UCS-2 text, up to 70 characters) from [sender]. */
    private fun deliverPdu(sender: String, text: String): ByteArray {
        val digits = sender.filter(Char::isDigit)
        val out = ByteArrayOutputStream()
        out.write(0x00) // no SMSC
        out.write(0x04) // SMS-DELIVER, no more messages
        out.write(digits.length)
        out.write(if (sender.startsWith("+")) 0x91 else 0x81)
        (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach {
            out.write(("" + it[1] + it[0]).toInt(16))
        }
        out.write(0x00) // protocol id
        out.write(0x08) // UCS-2
        out.write(byteArrayOf(0x62, 0x21, 0x81.toByte(), 0x21, 0x43, 0x65, 0x00)) // a time stamp
        val body = text.take(70).toByteArray(Charsets.UTF_16BE)
        out.write(body.size)
        out.write(body)
        return out.toByteArray()
    }
}
