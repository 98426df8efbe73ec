/*
 * Runs offline speech recognition, either live through a GigaMicrophone or once over a sample
 * buffer. A generation counter under lock ties each started microphone to the start call that
 * created it. close and finish increment it, so callbacks and pending starts from older requests
 * are ignored. start closes any previous microphone, checks the model files, builds the microphone
 * on the IO dispatcher and installs it only if no close or finish has happened in between.
 */
package ru.drabevan.ai

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Офлайн-распознавание речи: GigaAM для текста и Silero VAD для поиска фраз.
 */
class OfflineSpeech : AutoCloseable {
    private val lock = Any()
    private var microphone: GigaMicrophone? = null
    /**
     * Every close and finish increments this counter; a start proceeds and forwards callbacks only
     * while the value it captured still matches.
     */
    private var generation = 0L

    suspend fun start(
        path: String,
        onResult: (SpeechResult) -> Unit,
        onError: (String) -> Unit,
        onAudioLevel: (Float) -> Unit = {},
    ): Result<Unit> = withContext(Dispatchers.IO) {
        close()
        // close() has just incremented generation, so this value identifies this request until the
        // next close or finish.
        val request = synchronized(lock) { generation }
        var newMicrophone: GigaMicrophone? = null
        // true, когда микрофон уже передан объекту и закрывается через close()
        var installed = false
        try {
            require(
                File(path, "model.int8.onnx").isFile &&
                    File(path, "tokens.txt").isFile &&
                    File(path, "silero_vad.onnx").isFile,
            ) { "Встроенное распознавание ещё не готово" }
            val created = GigaMicrophone.create(
                path,
                { result -> if (isCurrent(request)) onResult(result) },
                { message -> if (isCurrent(request)) onError(message) },
                { level -> if (isCurrent(request)) onAudioLevel(level) },
            )
            newMicrophone = created
            currentCoroutineContext().ensureActive()
            // Checking, installing and starting inside one lock means a concurrent close either
            // runs first and aborts this start, or runs after and closes the installed microphone.
            synchronized(lock) {
                if (request != generation) {
                    throw CancellationException("Microphone request was stopped")
                }
                microphone = created
                installed = true
                created.start()
            }
            Result.success(Unit)
        } catch (error: CancellationException) {
            // Once installed, the microphone is owned by the object, so close() detaches and
            // releases it before the cancellation is rethrown.
            if (installed) close()
            throw error
        } catch (error: Exception) {
            if (installed) close()
            Result.failure(IllegalStateException("Не удалось включить микрофон: ${error.message}"))
        } finally {
            // A microphone that was created but never installed, because of cancellation or a
            // stale request, is closed here.
            if (!installed) newMicrophone?.close()
        }
    }

    /** Колбэки запуска, устаревшего после close/finish, отбрасываются. */
    private fun isCurrent(request: Long): Boolean = synchronized(lock) { request == generation }

    override fun close() {
        val old = synchronized(lock) { ++generation; microphone.also { microphone = null } }
        old?.close()
    }

    suspend fun finish(): SpeechResult? = withContext(Dispatchers.IO) {
        // Detaches the microphone like close, but asks it for its last result; returns null if
        // none was running.
        val old = synchronized(lock) { ++generation; microphone.also { microphone = null } }
        old?.finish()
    }

    companion object {
        fun transcribeStreaming(
            path: String,
            samples: FloatArray,
            sampleRate: Int,
        ): List<SpeechResult> {
            val decoded = mutableListOf<SpeechResult>()
            GigaSpeechDecoder(path).use { recognizer ->
                SileroSpeechActivity(File(path, "silero_vad.onnx").absolutePath).use { detector ->
                    val processor = PhraseSpeechProcessor(detector::voiced, recognizer::recognize)
                    val audio = resampleSpeech(samples, sampleRate)
                    // Подаём звук кусками по 1600 отсчётов, как при потоковом чтении.
                    var offset = 0
                    while (offset < audio.size) {
                        // For example, 4000 samples give the chunks 0–1600, 1600–3200 and
                        // 3200–4000.
                        val next = minOf(offset + 1600, audio.size)
                        processor.accept(audio.copyOfRange(offset, next)) { decoded += it }
                        offset = next
                    }
                    // Emits any phrase still pending when the audio ends.
                    processor.finish()?.let(decoded::add)
                }
            }
            return decoded
        }

        /**
         * Keeps only final results, joined with single spaces, and gives an empty string when
         * there are none.
         */
        fun transcribe(path: String, samples: FloatArray, sampleRate: Int): String =
            transcribeStreaming(path, samples, sampleRate).filter(SpeechResult::final)
                .joinToString(" ") { it.text }
    }
}
