package ru.drabevan.ai

/**
 * Thread-safe handoff policy between recognizer finalization and the UI.
 *
 * ACTIVE emits synchronously. Finishing moves to GRACEFUL, where only final
 * results are collected until [complete] merges them and seals COMPLETE.
 * No other source is allowed to reenable emission.
 */
internal class SpeechDelivery(
    private val onResult: (SpeechResult) -> Unit
) {
    private enum class Mode { ACTIVE, GRACEFUL, CANCELLED, COMPLETE }

    private val lock = Any()
    /**
     * Volatile so stopped and graceful read the current mode without the lock; writes stay under
     * it.
     */
    @Volatile private var mode = Mode.ACTIVE
    private val pendingFinals = mutableListOf<SpeechResult>()

    val stopped: Boolean get() = mode != Mode.ACTIVE
    val graceful: Boolean get() = mode == Mode.GRACEFUL

    /**
     * Enters the only post-stop state allowed to collect final results.
     * Repeated calls and calls after completion or cancellation are ignored.
     */
    fun finish() {
        synchronized(lock) {
            if (mode == Mode.ACTIVE) mode = Mode.GRACEFUL
        }
    }

    /** Cancels every future or pending delivery and blocks until UI callbacks have returned. */
    fun cancel() {
        synchronized(lock) {
            // Overrides any mode, even COMPLETE; no method leaves CANCELLED afterwards.
            mode = Mode.CANCELLED
            pendingFinals.clear()
        }
    }

    fun deliver(result: SpeechResult) {
        synchronized(lock) {
            when (mode) {
                // The callback runs under the lock, so cancel and finish wait for it to return.
                Mode.ACTIVE -> onResult(result)
                Mode.GRACEFUL -> {
                    if (result.final) {
                        // Partial results arriving after finish are dropped.
                        pendingFinals += result
                    }
                }
                Mode.CANCELLED, Mode.COMPLETE -> Unit
            }
        }
    }

    /**
     * Seals GRACEFUL and returns every pending final merged with the final tail,
     * or null when nothing is pending or the state is not GRACEFUL.
     * A null or partial tail is ignored.
     */
    fun complete(tail: SpeechResult?): SpeechResult? {
        synchronized(lock) {
            if (mode != Mode.GRACEFUL) return null
            // A blank final tail is ignored too.
            val terminal = tail?.takeIf { it.final && it.text.isNotBlank() }
            if (terminal != null) pendingFinals += terminal
            // Sealed before merging, so a second call returns null.
            mode = Mode.COMPLETE

            val finals = pendingFinals.takeIf { it.isNotEmpty() }
            val merged = if (finals != null) {
                // Finals "hello" and "world" give "hello world", words in arrival order, and the
                // first segment's id.
                SpeechResult(
                    text = finals.joinToString(" ") { it.text },
                    words = finals.flatMap { it.words },
                    final = true,
                    segmentId = finals.first().segmentId
                )
            } else {
                null
            }
            pendingFinals.clear()
            return merged
        }
    }
}
