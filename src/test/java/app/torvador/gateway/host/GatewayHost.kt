package app.torvador.gateway.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.torvador.devicestub.AndroidKeyStoreStandIn
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The host a phone would be, under Robolectric: starts the app (its Application, then its launcher
 * activity) and keeps the main looper running. The host's part and no more: each SMS the app hands
 * to the radio is printed and answered with the SENT and DELIVERED broadcasts; a line
 * `sms <phone> <text>` on standard input delivers an incoming SMS, as the network would.
 * Run by `./run.sh` (README); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayHost {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val lines = ConcurrentLinkedQueue<String>()
    private val seen = HashSet<Any>()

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
            answerRadio()
            lines.poll()?.let(::command)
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
