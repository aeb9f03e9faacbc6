/*
 * Re-sends one forwarded message through a single channel as a WorkManager coroutine job,
 * rebuilding the channel from input data on every run. doWork makes one delivery attempt, then
 * uses decideRetryStep with a run number derived from runAttemptCount to either journal the
 * success, ask WorkManager to run it again, or give up on the primary channel. On giving up,
 * tryFallbackOrGiveUp asks the dispatch client for a fallback channel, tries it once and journals
 * whatever decideFallbackOutcome picks. The companion keys name the input data entries that
 * whoever enqueues this worker must fill.
 */
package app.torvador.gateway.relay

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.api.ForwarderDto
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Повторно отправляет сообщение в **один** канал пересылки. [doWork] возвращает [Result.retry],
 * пока номер повтора меньше [MAX_ATTEMPTS]; когда повторы исчерпаны, один раз пробует резервный
 * канал и записывает итог в журнал через [decideFallbackOutcome].
 */
@androidx.hilt.work.HiltWorker
class ForwardRetryWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val dispatchClient: ForwarderDispatchClient,
    private val messageJournal: MessageJournal,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Без обязательных входных данных повтор невозможен.
        val forwarderId = inputData.getString(KEY_FORWARDER_ID) ?: return Result.failure()
        val forwarderType = inputData.getString(KEY_FORWARDER_TYPE) ?: return Result.failure()
        val destination = inputData.getString(KEY_DESTINATION) ?: return Result.failure()
        // The bot token is optional and passed through as null when absent, unlike the required
        // keys above.
        val botToken = inputData.getString(KEY_BOT_TOKEN)
        val phoneNumber = inputData.getString(KEY_PHONE_NUMBER) ?: return Result.failure()
        val text = inputData.getString(KEY_TEXT) ?: return Result.failure()
        // A missing masked sender does not stop the retry; the journal entry just shows "?".
        val maskedSender = inputData.getString(KEY_MASKED_SENDER) ?: "?"
        val simName = inputData.getString(KEY_SIM_NAME)

        // Канал собирается из входных данных; остальные поля остаются по умолчанию.
        val forwarder = ForwarderDto(
            id = forwarderId,
            type = forwarderType,
            destination = destination,
            botToken = botToken,
        )

        val result = attempt(forwarder, phoneNumber, text, simName)
        // runAttemptCount counts earlier runs from zero, so the first run is attempt 1; with
        // MAX_ATTEMPTS 5, runs 1 to 4 can retry and the fifth run (runAttemptCount 4) gives up.
        val thisAttempt = runAttemptCount + 1
        return when {
            // Success is checked before decideRetryStep, so the Delivered step is never used here.
            result == ChannelResult.Ok -> {
                Logger.i(TAG, "doWork: retry #$thisAttempt succeeded type=$forwarderType")
                messageJournal.record(
                    maskedSender = maskedSender,
                    outcome = JournalOutcome.FORWARDED,
                    forwarderType = forwarderType,
                    detail = "повтор №$thisAttempt",
                )
                Result.success()
            }

            // Only a Failed result below the limit yields TryAgainLater; NotDispatched gives up at
            // once, even on the first run.
            decideRetryStep(
                result = result,
                attemptNumber = thisAttempt,
                maxAttempts = MAX_ATTEMPTS,
            ) == RetryStep.TryAgainLater -> {
                Logger.w(TAG, "doWork: retry #$thisAttempt failed, will retry")
                Result.retry()
            }

            else -> {
                // Повторы на основном канале исчерпаны: пробуем резервный канал и записываем
                // итог в журнал, вместо того чтобы просто потерять сообщение.
                val step = decideRetryStep(
                    result = result,
                    attemptNumber = thisAttempt,
                    maxAttempts = MAX_ATTEMPTS,
                )
                // The cast holds because Ok was handled above and every non-Ok result that is not
                // TryAgainLater maps to GiveUpOnPrimary.
                val primaryDetail = (step as RetryStep.GiveUpOnPrimary).detail
                Logger.w(
                    TAG,
                    "doWork: retries exhausted for type=$forwarderType ($primaryDetail)",
                )
                tryFallbackOrGiveUp(
                    primaryForwarderId = forwarderId,
                    primaryType = forwarderType,
                    phoneNumber = phoneNumber,
                    text = text,
                    maskedSender = maskedSender,
                    primaryDetail = primaryDetail,
                    simName = simName,
                )
                // Failure is returned whether or not the fallback delivered, so WorkManager stops
                // scheduling this job; the journal entry written above carries the real outcome.
                Result.failure()
            }
        }
    }

    /**
     * Одна попытка доставки через [ForwarderDispatchClient.dispatchOne]; любое исключение
     * превращается в [ChannelResult.Failed], чтобы worker не падал.
     */
    private suspend fun attempt(
        forwarder: ForwarderDto,
        phoneNumber: String,
        text: String,
        simName: String?,
    ): ChannelResult = try {
        dispatchClient.dispatchOne(forwarder, phoneNumber, text, simName = simName)
    } catch (e: Exception) {
        Logger.w(TAG, "attempt: dispatchOne threw type=${forwarder.type}: ${e.message}")
        // The detail is the exception's class name, falling back to "error" when the class has no
        // simple name, such as an anonymous class.
        ChannelResult.Failed(e::class.simpleName ?: "error")
    }

    /**
     * Повторы на **основном** канале исчерпаны. Резервный канал, если он есть, получает одну
     * попытку; итог уходит в журнал через [decideFallbackOutcome].
     */
    private suspend fun tryFallbackOrGiveUp(
        primaryForwarderId: String,
        primaryType: String,
        phoneNumber: String,
        text: String,
        maskedSender: String,
        primaryDetail: String,
        simName: String?,
    ) {
        val fallback = dispatchClient.findFallback(primaryForwarderId)
        // With no fallback found, fallbackResult stays null and decideFallbackOutcome journals a
        // channel error against the primary type.
        val fallbackResult = fallback?.let { attempt(it, phoneNumber, text, simName) }
        // Destructuring takes FallbackOutcome's components by position, so they must be declared
        // as outcome, channel, detail.
        val (outcome, channel, detail) = decideFallbackOutcome(
            fallback = fallback,
            fallbackResult = fallbackResult,
            primaryType = primaryType,
            primaryDetail = primaryDetail,
            maxAttempts = MAX_ATTEMPTS,
        )
        // Exactly one journal entry is written per exhausted retry chain, under the channel that
        // decideFallbackOutcome named.
        messageJournal.record(
            maskedSender = maskedSender,
            outcome = outcome,
            forwarderType = channel,
            detail = detail,
        )
    }

    companion object {
        private const val TAG = "ForwardRetryWorker"

        /**
         * These strings must match the keys used when building this worker's input data; a missing
         * required key makes doWork fail without any attempt.
         */
        const val KEY_FORWARDER_ID = "forwarderId"
        const val KEY_FORWARDER_TYPE = "forwarderType"
        const val KEY_DESTINATION = "destination"
        const val KEY_BOT_TOKEN = "botToken"
        const val KEY_PHONE_NUMBER = "phoneNumber"
        const val KEY_TEXT = "text"
        const val KEY_MASKED_SENDER = "maskedSender"
        const val KEY_SIM_NAME = "simName"

        /** Номер повтора, начиная с которого основной канал больше не повторяется. */
        const val MAX_ATTEMPTS = 5
    }
}
