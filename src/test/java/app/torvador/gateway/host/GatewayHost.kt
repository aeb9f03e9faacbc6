package app.torvador.gateway.host

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingController
import app.torvador.gateway.onboarding.data.PairingResult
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The host a phone would be, under Robolectric: starts the app (its Application, then its launcher
 * activity) and keeps the main looper running. The host's part and no more: each SMS the app hands
 * to the radio is printed and answered with the SENT and DELIVERED broadcasts; a line
 * `sms <phone> <text>` on standard input delivers an incoming SMS, as the network would. As the
 * system it runs the services the app starts and fires its alarms when due. Given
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

    @Test fun run() {
        ShadowLog.stream = System.out
        AndroidKeyStoreStandIn.install()
        // What the phone has: one SIM, and the permissions its user granted.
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
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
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

    /** Prints each new SMS handed to a radio and answers it as the radio would. */
    private fun answerRadio() {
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

    private fun report(sent: List<PendingIntent>, delivered: List<PendingIntent>) {
        for (pi in sent + delivered) {
            app.sendOrderedBroadcast(shadowOf(pi).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        }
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
        } else if (line.isNotBlank()) {
            println("host: unknown command; use: sms <phone> <text>")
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
