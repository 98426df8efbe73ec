/*
 * Records 16 kHz mono PCM on one thread and runs voice-activity detection plus recognition on a
 * second, with the two threads exchanging audio through a SpeechAudioQueue. The capture thread
 * only enqueues samples and reports audio levels. The decode thread takes phrases until the queue
 * yields null, feeds them to PhraseSpeechProcessor and hands results to SpeechDelivery. Instances
 * come from create and are driven by start and then finish or close. A failure on either thread is
 * recorded for finish to rethrow, and the two AtomicBoolean flags make recorder and recognizer
 * release run once, whichever path reaches it first.
 */
package ru.drabevan.ai

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class GigaMicrophone private constructor(
    private val decoder: GigaSpeechDecoder,
    private val activity: SileroSpeechActivity,
    private val recorder: AudioRecord,
    onResult: (SpeechResult) -> Unit,
    private val onError: (String) -> Unit,
    private val onAudioLevel: (Float) -> Unit,
) : AutoCloseable {
    private val delivery = SpeechDelivery(onResult)
    private val queue = SpeechAudioQueue()
    private val released = AtomicBoolean(false)
    private val recorderReleased = AtomicBoolean(false)
    private val processor = PhraseSpeechProcessor(activity::voiced, decoder::recognize)
    private val captureThread = Thread({ capture() }, "lumi-speech-capture")
    private val decodeThread = Thread({ decode() }, "lumi-giga-speech")

    @Volatile
    private var failure: Exception? = null

    @Volatile
    private var finalResult: SpeechResult? = null

    @Volatile
    private var started = false

    fun start() {
        recorder.startRecording()
        // startRecording can leave the recorder idle without throwing, so the state is checked;
        // failing here leaves started false, and finish or close then release resources directly.
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Микрофон занят" }
        // started decides whether finish joins the threads or releases resources itself.
        started = true
        decodeThread.start()
        captureThread.start()
    }

    private fun capture() {
        try {
            captureSpeech(
                processor = object : SpeechPcmProcessor {
                    override fun accept(samples: FloatArray): List<SpeechResult> {
                        // Recognition happens on the decode thread, so this returns no results and
                        // finish has nothing to flush.
                        queue.offer(samples)
                        return emptyList()
                    }

                    override fun finish(): SpeechResult? = null
                },
                read = { samples -> recorder.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING) },
                stopped = { delivery.stopped },
                graceful = { delivery.graceful },
                onResult = {},
                onAudioLevel = { level -> if (!delivery.stopped) onAudioLevel(level) },
            )
        } catch (error: Exception) {
            fail(error)
        } finally {
            // Runs even after a failure: marking capture finished lets queue.take on the decode
            // thread return null and end its loop.
            releaseRecorder()
            queue.finishCapture()
        }
    }

    private fun decode() {
        try {
            while (true) {
                val phrase = queue.take() ?: break
                processor.accept(phrase, delivery::deliver)
            }
            // The remaining buffered phrase is only recognized on a graceful finish; otherwise
            // complete gets null.
            finalResult = delivery.complete(if (delivery.graceful) processor.finish() else null)
        } catch (error: Exception) {
            fail(error)
        } finally {
            releaseRecognition()
        }
    }

    private fun fail(error: Exception) {
        // Read before cancel, so onError is skipped if the user had already stopped listening.
        val stopped = delivery.stopped
        failure = error
        delivery.cancel()
        queue.cancel()
        runCatching { recorder.stop() }
        if (!stopped) {
            onError(error.message ?: "Не удалось услышать речь. Попробуй снова.")
        }
    }

    private fun releaseRecorder() {
        // Both the capture thread's finally and an unstarted finish or close can reach this, and
        // compareAndSet lets only the first release the recorder.
        if (recorderReleased.compareAndSet(false, true)) {
            runCatching { recorder.stop() }
            recorder.release()
        }
    }

    private fun releaseRecognition() {
        // Closes the activity detector first, and the finally still closes the decoder if that
        // throws.
        if (released.compareAndSet(false, true)) {
            try {
                activity.close()
            } finally {
                decoder.close()
            }
        }
    }

    /**
     * Requests a graceful end, then blocks until both threads exit; a failure from either thread
     * is rethrown, otherwise the possibly null final result is returned.
     */
    fun finish(): SpeechResult? {
        delivery.finish()
        runCatching { recorder.stop() }
        if (started) {
            captureThread.join()
            decodeThread.join()
        } else {
            releaseRecorder()
            releaseRecognition()
        }
        failure?.let { throw it }
        return finalResult
    }

    /**
     * Cancels without waiting; once started, each thread releases its own resources in its finally
     * block.
     */
    override fun close() {
        delivery.cancel()
        queue.cancel()
        runCatching { recorder.stop() }
        if (!started) {
            releaseRecorder()
            releaseRecognition()
        }
    }

    companion object {
        fun create(
            directory: String,
            onResult: (SpeechResult) -> Unit,
            onError: (String) -> Unit,
            onAudioLevel: (Float) -> Unit = {},
        ): GigaMicrophone {
            val decoder = GigaSpeechDecoder(directory)
            var activity: SileroSpeechActivity? = null
            return try {
                activity = SileroSpeechActivity(File(directory, "silero_vad.onnx").absolutePath)
                val minimum = AudioRecord.getMinBufferSize(
                    16_000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                require(minimum > 0) { "Микрофон не поддерживает выбранный формат" }
                // The buffer is at least 64,000 bytes, which is 32,000 16-bit samples, or 2
                // seconds of audio at 16 kHz.
                val recorder = AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(16_000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(minimum, 64_000))
                    .build()
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    // The instance does not own the recorder yet, so it is released here before
                    // the catch closes the models.
                    recorder.release()
                    error("Не удалось подготовить микрофон")
                }
                GigaMicrophone(decoder, activity, recorder, onResult, onError, onAudioLevel)
            } catch (error: Exception) {
                // runCatching keeps a close failure from hiding the original error.
                runCatching { activity?.close() }
                runCatching { decoder.close() }
                throw error
            }
        }
    }
}
