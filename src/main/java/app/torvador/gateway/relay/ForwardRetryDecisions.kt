package app.torvador.gateway.relay

import app.torvador.gateway.relay.api.ForwarderDto

/** Следующий шаг повтора на основном канале для данного исхода попытки. */
internal fun decideRetryStep(
    result: ChannelResult,
    attemptNumber: Int,
    maxAttempts: Int,
): RetryStep = when (result) {
    ChannelResult.Ok -> RetryStep.Delivered
    // Only Failed depends on the attempt count. An undispatched channel is never retried.
    ChannelResult.NotDispatched -> RetryStep.GiveUpOnPrimary("unsupported type")
    is ChannelResult.Failed -> when {
        // attemptNumber must be 1-based for maxAttempts to count actual tries.
        attemptNumber < maxAttempts -> RetryStep.TryAgainLater
        else -> RetryStep.GiveUpOnPrimary(result.detail)
    }
}

/**
 * Что записывается в журнал, когда повторы на основном канале исчерпаны, с учётом исхода
 * резервной попытки. [fallback] равен null, если резервный канал не найден.
 */
internal fun decideFallbackOutcome(
    fallback: ForwarderDto?,
    fallbackResult: ChannelResult?,
    primaryType: String,
    primaryDetail: String,
    maxAttempts: Int,
): FallbackOutcome = when {
    // This branch comes first so the later branches can read fallback.type without a null check.
    fallback == null -> FallbackOutcome(
        outcome = JournalOutcome.CHANNEL_ERROR,
        channel = primaryType,
        detail = "после $maxAttempts попыток: $primaryDetail",
    )
    fallbackResult is ChannelResult.Ok -> FallbackOutcome(
        outcome = JournalOutcome.FORWARDED,
        channel = fallback.type,
        detail = "резервный канал (основной $primaryType недоступен)",
    )
    fallbackResult is ChannelResult.Failed -> FallbackOutcome(
        outcome = JournalOutcome.CHANNEL_ERROR,
        channel = fallback.type,
        detail = "резервный канал тоже не сработал: ${fallbackResult.detail}",
    )
    else -> FallbackOutcome( // резервный канал найден, но не отправлен с телефона
        outcome = JournalOutcome.CHANNEL_ERROR,
        channel = primaryType,
        detail = "после $maxAttempts попыток; резервный канал типа ${fallback.type} " +
            "недоступен с телефона",
    )
}
