/*
 * Passes audio chunks from a capture thread to a consumer through one monitor. offer appends a
 * chunk and wakes the waiter. take blocks, then drains all queued chunks. finishCapture marks the
 * end of input, and cancel drops whatever is queued.
 */
package ru.drabevan.ai

class SpeechAudioQueue(private val capacity: Int = 80) {
    private val lock = Object()
    private val chunks = ArrayDeque<FloatArray>()
    private var ended = false
    private var cancelled = false

    init {
        require(capacity in 1..800)
    }

    fun offer(samples: FloatArray) {
        synchronized(lock) {
            if (cancelled) return
            check(!ended) { "Захват звука уже завершён" }
            // A full queue throws rather than blocking, so a slow consumer fails capture instead
            // of stalling the microphone.
            check(chunks.size < capacity) { "Распознавание не успевает за микрофоном. Пробуй читать короче." }
            chunks.addLast(samples)
            lock.notifyAll()
        }
    }

    fun finishCapture() { synchronized(lock) { ended = true; lock.notifyAll() } }

    @Throws(InterruptedException::class)
    fun take(): FloatArray? = synchronized(lock) {
        while (chunks.isEmpty() && !ended && !cancelled) lock.wait()
        // Chunks that arrive before finishCapture are still delivered; null means cancelled, or
        // ended with nothing left. For example, queued chunks of 1600 and 800 samples come back as
        // one 2400-sample array.
        if (cancelled || chunks.isEmpty()) return@synchronized null
        val buffer = FloatArray(chunks.sumOf { it.size })
        var offset = 0
        while (chunks.isNotEmpty()) {
            val source = chunks.removeFirst()
            source.copyInto(buffer, offset)
            offset += source.size
        }
        buffer
    }

    fun cancel() { synchronized(lock) { cancelled = true; chunks.clear(); lock.notifyAll() } }
}
