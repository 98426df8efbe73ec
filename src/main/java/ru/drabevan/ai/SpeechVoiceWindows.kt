package ru.drabevan.ai

internal class SpeechVoiceWindows(
    private val probability: (FloatArray) -> Float,
) {
    // 64 samples of context from the previous window followed by a 512-sample window.
    private val frame = FloatArray(576)
    private var buffered = 0
    private var speaking = false

    fun voiced(samples: FloatArray): Boolean {
        // Starts true while speech is ongoing, so a call that completes no window still reports
        // voiced.
        var voiced = speaking
        var index = 0
        while (index < samples.size) {
            // Fill only up to one 512-sample window; leftovers carry over to the next call.
            val count = minOf(512 - buffered, samples.size - index)
            samples.copyInto(frame, 64 + buffered, index, index + count)
            buffered += count
            index += count
            if (buffered == 512) {
                val probability = probability(frame)
                // Hysteresis: a lower threshold keeps speech going once it started.
                speaking = probability >= if (speaking) 0.35f else 0.50f
                voiced = voiced || speaking
                // Keep the tail of this window as context for the next one.
                frame.copyInto(frame, 0, 512)
                buffered = 0
            }
        }
        return voiced
    }
}
