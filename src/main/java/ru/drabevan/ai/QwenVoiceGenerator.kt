/*
 * Turns text into 24000 Hz clips, serving repeats from a cache keyed by voice identity and
 * normalized text, and otherwise running the backend under one lock. Each call captures the
 * generation counter as its epoch; cancel bumps the counter and cancels the backend, so
 * checkpoints and the audio callback then treat the phrase as cancelled. A synthesized clip is
 * gathered in full, validated and cached before emit sees it. close runs once: it cancels, then
 * frees the handle under the same lock.
 */
package ru.drabevan.ai

import java.text.Normalizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class QwenVoiceGenerator(
    private val directory: String,
    private val cache: VoiceClipCache,
    private val identity: VoiceClipIdentity,
    private val backend: QwenBackend = NativeQwenBackend,
) : VoiceGenerator {
    /**
     * Created lazily under inferenceLock; volatile because cancel reads it without that lock.
     */
    @Volatile private var handle = 0L
    /**
     * Set only after a warmup succeeds, so a failed or cancelled one is retried.
     */
    private var warmed = false
    override val sampleRate = 24000
    private val inferenceLock = Any()
    /**
     * A phrase stays active only while this equals the epoch it captured.
     */
    private val generation = AtomicLong()
    private val closed = AtomicBoolean()

    override fun generate(text: String, emit: (FloatArray) -> Boolean) = generate(text, { true }, emit)
    override fun generate(text: String, shouldContinue: () -> Boolean, emit: (FloatArray) -> Boolean) =
        generatePhrase(text, shouldContinue, emit)

    private fun isPhraseActive(epoch: Long, shouldContinue: () -> Boolean) =
        !closed.get() && generation.get() == epoch && shouldContinue()

    private fun ensurePhraseActive(epoch: Long, shouldContinue: () -> Boolean) {
        if (!isPhraseActive(epoch, shouldContinue)) {
            throw CancellationException("Озвучивание отменено")
        }
    }

    /**
     * The default epoch is read before the lock is taken, so a cancel while waiting for the lock
     * cancels this phrase too.
     */
    private fun generatePhrase(
        text: String,
        shouldContinue: () -> Boolean,
        emit: (FloatArray) -> Boolean,
        bypassCache: Boolean = false,
        epoch: Long = generation.get(),
    ): VoiceAudio = synchronized(inferenceLock) {
        check(!closed.get()) { "Озвучивание уже закрыто" }
        ensurePhraseActive(epoch, shouldContinue)
        // After NFC, stress marks, soft hyphens and zero-width spaces are dropped, so texts
        // differing only in them share one cache entry.
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFC)
            .replace("\u0301", "")
            .replace("\u00AD", "")
            .replace("\u200B", "")
        require(normalized.isNotBlank()) { "Для озвучивания нужен текст" }

        val key = VoiceClipKey(
            identity.engine,
            identity.model,
            identity.reference,
            normalized,
            identity.seed,
            identity.normalizer,
        )
        val cachedAudio = if (bypassCache) null else cache.get(key)
        // A missing clip or one at another sample rate falls through to synthesis.
        if (cachedAudio?.sampleRate == sampleRate) {
            ensurePhraseActive(epoch, shouldContinue)
            if (!emit(cachedAudio.samples)) throw CancellationException("Воспроизведение отменено")
            ensurePhraseActive(epoch, shouldContinue)
            return@synchronized cachedAudio
        }

        ensurePhraseActive(epoch, shouldContinue)
        // If create fails the handle stays 0, so the next phrase tries again.
        if (handle == 0L) {
            val created = backend.create(directory.toByteArray(Charsets.UTF_8))
            if (created == 0L) error("Не удалось подготовить голос")
            handle = created
        }
        ensurePhraseActive(epoch, shouldContinue)
        // Per-request state; the callback may be invoked after this phrase has ended.
        val bufferLock = Any()
        val requestOpen = AtomicBoolean(true)
        val samples = ArrayList<FloatArray>()
        var totalSamples = 0
        val invalidAudio = AtomicBoolean()
        val callback = object : QwenAudioCallback {
            override fun isCancelled(): Boolean {
                return invalidAudio.get() || !requestOpen.get() || !isPhraseActive(epoch, shouldContinue)
            }
            override fun onAudio(audio: FloatArray): Boolean {
                // Поздние колбэки отменённого запроса не изменяют буфер следующей фразы.
                synchronized(bufferLock) {
                    if (isCancelled()) return false
                    // Checking by subtraction keeps totalSamples plus the chunk size from
                    // overflowing; oversized or non-finite chunks mark the whole request invalid.
                    if (audio.size > VoiceClipCache.MAX_CLIP_SAMPLES - totalSamples || audio.any { !it.isFinite() }) {
                        invalidAudio.set(true)
                        return false
                    }
                    if (audio.isEmpty()) return true
                    // Stores a copy so later writes to the passed array do not alter the clip.
                    samples += audio.copyOf()
                    totalSamples += audio.size
                    return true
                }
            }
        }
        try {
            backend.synthesize(handle, normalized.toByteArray(Charsets.UTF_8), callback)
        } catch (error: Throwable) {
            // Late callbacks are rejected and buffered audio dropped before the error is rethrown.
            requestOpen.set(false)
            synchronized(bufferLock) { samples.clear() }
            throw error
        }
        // После возврата из синтеза callback больше не принимает аудио.
        requestOpen.set(false)
        ensurePhraseActive(epoch, shouldContinue)
        // Клип собирается целиком до передачи в emit и становится единственным источником playback.
        val audio = synchronized(bufferLock) {
            // Empty output also counts as failure.
            if (invalidAudio.get() || totalSamples <= 0) {
                error("Голос вернул некорректный или слишком длинный звук")
            }
            val assembledSamples = FloatArray(totalSamples)
            var position = 0
            samples.forEach { chunk ->
                chunk.copyInto(assembledSamples, position)
                position += chunk.size
            }
            samples.clear()
            VoiceAudio(assembledSamples, sampleRate)
        }
        ensurePhraseActive(epoch, shouldContinue)
        // The predicate lets the cache check that the phrase is still active.
        cache.put(key, audio) { isPhraseActive(epoch, shouldContinue) }
        ensurePhraseActive(epoch, shouldContinue)
        if (!emit(audio.samples)) throw CancellationException("Воспроизведение отменено")
        ensurePhraseActive(epoch, shouldContinue)
        audio
    }

    override fun warmup() = warmup { true }
    override fun warmup(shouldContinue: () -> Boolean) {
        val epoch = generation.get()
        synchronized(inferenceLock) {
            check(!closed.get()) { "Озвучивание уже закрыто" }
            if (!warmed) {
                // Synthesizes a fixed phrase past the cache and discards the audio.
                generatePhrase("Чашка.", shouldContinue, { true }, bypassCache = true, epoch = epoch)
                warmed = true
            }
        }
    }

    override fun cancel() {
        // Runs outside inferenceLock, so it can interrupt a synthesis holding that lock.
        generation.incrementAndGet()
        val activeHandle = handle
        // Смена поколения отклоняет дальнейшее аудио текущего запроса.
        if (activeHandle != 0L) backend.cancel(activeHandle)
    }

    override fun close() {
        // Only the first call proceeds.
        if (!closed.compareAndSet(false, true)) return
        try {
            cancel()
        } finally {
            // Освобождение выполняется под тем же lock, что и контекст создания/синтеза.
            synchronized(inferenceLock) {
                val activeHandle = handle
                // Zeroed before release so later cancel calls skip the backend.
                handle = 0L
                if (activeHandle != 0L) backend.close(activeHandle)
            }
        }
    }
}
