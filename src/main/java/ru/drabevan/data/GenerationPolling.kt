/*
 * Polls a generation request until it finishes, with one time budget for waiting in the queue,
 * another for running, and an overall cap. awaitGeneration checks each polled record and passes
 * non-failure states to onPoll. It then returns on "done", throws FamilyFailure on "failed" or
 * "cancelled", and otherwise waits and reloads the request by its id. Any other exception first
 * makes a bounded attempt to cancel the request.
 */
package ru.drabevan.data

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> awaitGeneration(
    initial: GenerationPoll<T>,
    load: suspend (String) -> GenerationPoll<T>,
    cancel: suspend (String) -> Unit,
    nowMs: () -> Long,
    queueBudgetMs: Long = 300_000L,
    activeBudgetMs: Long = 300_000L,
    intervalMs: Long = 1_000L,
    onPoll: suspend (GenerationPoll<T>) -> Unit = {},
): GenerationPoll<T> {
    require(queueBudgetMs > 0 && activeBudgetMs > 0 && intervalMs > 0)
    // With the default budgets the reserve is min(15000, 600000 / 4) = 15000 ms, so polling must
    // stop 585000 ms after this timestamp.
    val startedAt = nowMs()
    // Part of the total budget is kept free for cancelling the request.
    val absoluteDeadline = startedAt + queueBudgetMs + activeBudgetMs -
        minOf(15_000L, (queueBudgetMs + activeBudgetMs) / 4)
    var runningStartedAt: Long? = null
    val cleanupBudgetMs = 15_000L
    var current = initial
    var cancelOnFailure = true
    try {
        while (true) {
            currentCoroutineContext().ensureActive()
            // A record with a different id is a protocol error, and throwing here also triggers
            // the cancel below.
            if (current.id != initial.id) {
                throw FamilyFailure(
                    "Сервер вернул другой запрос",
                    "generation_protocol",
                )
            }
            if (current.state !in setOf("queued", "running", "done", "failed", "cancelled")) {
                throw FamilyFailure(
                    "Неизвестное состояние запроса",
                    "generation_protocol",
                )
            }
            if (current.state !in setOf("failed", "cancelled")) {
                onPoll(current)
            }
            currentCoroutineContext().ensureActive()
            when (current.state) {
                "done" -> return current
                "failed", "cancelled" -> {
                    // The server has already ended this request, so no cancel call is sent.
                    cancelOnFailure = false
                    // The server text is kept only if it contains a letter in the 'А'..'я' range;
                    // otherwise a fixed message is used.
                    val failureMessage = current.error
                        ?.takeIf { message -> message.any { it in 'А'..'я' } }
                        ?: "Не удалось создать материал. Попробуйте другой сюжет."
                    throw FamilyFailure(
                        message = failureMessage,
                        code = "generation_failed",
                    )
                }
                "running" -> if (runningStartedAt == null) {
                    // This is set only once, and from then on the stage deadline uses
                    // activeBudgetMs instead of queueBudgetMs.
                    runningStartedAt = nowMs()
                }
                "queued" -> Unit
                else -> throw FamilyFailure(
                    "Неизвестное состояние запроса",
                    "generation_protocol",
                )
            }
            // For example, if running is first seen 40000 ms after start, the deadline is start +
            // 340000 ms, or the 585000 ms cap if that is earlier.
            val stageDeadline = minOf(
                runningStartedAt?.plus(activeBudgetMs) ?: (startedAt + queueBudgetMs),
                absoluteDeadline,
            )
            val remainingMs = stageDeadline - nowMs()
            if (remainingMs <= 0) throw timeoutFailure(runningStartedAt)
            current = try {
                withTimeout(remainingMs) {
                    delay(minOf(intervalMs, remainingMs))
                    load(initial.id)
                }
            } catch (e: TimeoutCancellationException) {
                // If the caller itself was cancelled, this throws CancellationException instead of
                // reporting a timeout.
                currentCoroutineContext().ensureActive()
                throw timeoutFailure(runningStartedAt)
            }
        }
    } catch (e: Exception) {
        // CancellationException is also caught, so cancelling the caller cancels the request too.
        // NonCancellable lets the cancel call run anyway, and any cancel error is swallowed so the
        // original exception is what gets rethrown.
        if (cancelOnFailure) {
            withContext(NonCancellable) {
                withTimeoutOrNull(cleanupBudgetMs) {
                    runCatching { cancel(initial.id) }
                }
            }
        }
        throw e
    }
}

/**
 * A request that was never seen running gets the queue timeout message.
 */
private fun timeoutFailure(runningStartedAt: Long?): FamilyFailure = if (runningStartedAt == null) {
    FamilyFailure(
        message = "Запрос слишком долго ждёт в очереди. Попробуйте позже.",
        code = "generation_queue_timeout",
    )
} else {
    FamilyFailure(
        message = "Модель отвечает слишком долго. Попробуйте позже.",
        code = "generation_timeout",
    )
}
