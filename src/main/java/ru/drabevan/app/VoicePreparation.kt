package ru.drabevan.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs prepare once, then suspends until cancelled; it never returns normally, and other errors
 * propagate.
 */
suspend fun awaitVoiceUntilCancelled(prepare: suspend () -> Unit): Nothing {
    try {
        prepare()
    } catch (error: CancellationException) {
        // A cancellation from prepare is ignored unless this coroutine itself is cancelled.
        currentCoroutineContext().ensureActive()
    }
    awaitCancellation()
}
