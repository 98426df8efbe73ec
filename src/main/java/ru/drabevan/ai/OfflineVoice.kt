/*
 * Turns text into audio with a lazily created generator, either collecting every sample into one
 * buffer or streaming them to a playback output. Streaming runs as a producer and a consumer:
 * generation, under engineLock, offers sample arrays into a small bounded queue, and a coroutine
 * on outputDispatcher polls that queue and writes to the output. A generation counter lets stop()
 * invalidate in-flight speak calls at once, while stop() also cancels the engine and stops the
 * registered track. close() calls stop() first and only then takes engineLock to release the
 * engine, and any later generator() call then fails its check.
 */
package ru.drabevan.ai

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The queue's capacity bounds how far generation may run ahead of playback; the default of 2 lets
 * at most two arrays wait unplayed.
 */
class OfflineVoice(
    private val generatorFactory: () -> VoiceGenerator,
    private val outputFactory: (Int) -> VoiceOutput,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val outputDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val queueFactory: () -> ArrayBlockingQueue<FloatArray> = { ArrayBlockingQueue(2) }
) : AutoCloseable {
    constructor(directory: String) : this(
        generatorFactory = { createGenerator(directory) },
        outputFactory = ::AndroidVoiceOutput
    )

    // engineLock guards engine creation, generation and closed; trackLock guards track; playback
    // makes speak calls run one at a time.
    private val engineLock = Any()
    private val trackLock = Any()
    private val playback = Mutex()
    private val generation = AtomicLong()
    private var closed = false

    // Volatile because stop() reads engine without engineLock, so it can cancel a generation that
    // is holding that lock.
    @Volatile
    private var engine: VoiceGenerator? = null

    private var track: VoiceOutput? = null

    // Callers hold engineLock; the engine is created once and cached, and if the factory throws,
    // engine stays null so the next call tries again.
    private fun generator(): VoiceGenerator {
        check(!closed) { "Озвучивание уже закрыто" }
        return engine ?: generatorFactory().also { engine = it }
    }

    // The Job is captured before blocking on the lock, and warmup stops through its callback once
    // that Job is cancelled.
    suspend fun prepare(): Unit = withContext(dispatcher) {
        val job = coroutineContext[Job]
        synchronized(engineLock) {
            job?.ensureActive()
            generator().warmup { job?.isActive != false }
        }
    }

    // Blocks the caller and holds engineLock for the whole run, so prepare and speak's generation
    // wait for it; for chunk arrays of sizes 3 and 5 the merged array has 8 samples, with the
    // second copied at offset 3.
    fun synthesize(text: String): VoiceAudio = synchronized(engineLock) {
        val generator = generator()
        val chunks = VoiceTextChunks.split(text).flatMap { chunk ->
            val audioChunks = mutableListOf<FloatArray>()
            generator.generate(chunk) { audio ->
                audioChunks += audio
                true
            }
            audioChunks
        }
        VoiceAudio(
            samples = FloatArray(chunks.sumOf { it.size }).also { merged ->
                var offset = 0
                for (chunk in chunks) {
                    chunk.copyInto(merged, offset)
                    offset += chunk.size
                }
            },
            sampleRate = generator.sampleRate
        )
    }

    // The epoch is read before switching dispatcher and waiting on the mutex, so a stop() issued
    // while this call waits makes it return without playing.
    suspend fun speak(text: String) {
        val epoch = generation.get()
        withContext(dispatcher) {
            playback.withLock {
                val speakJob = coroutineContext[Job]
                currentCoroutineContext().ensureActive()
                if (!isCurrent(speakJob, epoch)) return@withLock

                // Only the engine lookup happens under engineLock, so creating the output does not
                // hold up other engine users.
                val (generator, sampleRate) = synchronized(engineLock) {
                    val created = generator()
                    created to created.sampleRate
                }
                val output = outputFactory(sampleRate)
                try {
                    synchronized(trackLock) {
                        // Checked again after creating the output: if stop() ran meanwhile, the
                        // output is neither registered nor started, and the pipeline below ends at
                        // once.
                        if (isCurrent(speakJob, epoch)) {
                            track = output
                            output.start()
                        }
                    }
                    coroutineScope {
                        val pipelineJob = coroutineContext[Job]
                        val generationDone = AtomicBoolean(false)
                        val pending = queueFactory()

                        fun isStreaming(): Boolean =
                            isCurrent(speakJob, epoch) && pipelineJob?.isActive != false

                        // Empty arrays count as offered without being queued; each 25 ms timeout
                        // lets a stop or finished generation be seen, and the result is what emit
                        // hands back to the generator.
                        fun offer(audio: FloatArray): Boolean {
                            var offered = audio.isEmpty()
                            while (isStreaming() && !generationDone.get() && !offered) {
                                offered = pending.offer(audio, 25, TimeUnit.MILLISECONDS)
                            }
                            return offered && isStreaming() && !generationDone.get()
                        }

                        // Exits once generation is done and the queue is empty, or when streaming
                        // ends; a failed write throws only while still streaming, so writes
                        // failing because of stop() are ignored.
                        val consumer = launch(outputDispatcher) {
                            while (isStreaming()) {
                                val audio = pending.poll(25, TimeUnit.MILLISECONDS)
                                if (audio == null) {
                                    if (generationDone.get() && pending.isEmpty()) break
                                    continue
                                }
                                if (!isStreaming()) break
                                if (!output.write(audio) && isStreaming()) {
                                    throw IllegalStateException("Не удалось воспроизвести озвучивание")
                                }
                            }
                        }
                        try {
                            synchronized(engineLock) {
                                for (chunk in VoiceTextChunks.split(text)) {
                                    // Ends generation if close() has cleared or replaced the
                                    // engine since it was fetched.
                                    if (!isStreaming() || closed || engine !== generator) break
                                    generator.generate(
                                        text = chunk,
                                        shouldContinue = ::isStreaming,
                                        emit = { audio -> offer(audio) }
                                    )
                                }
                            }
                            // Set before join so the consumer can leave its loop once the queue
                            // drains.
                            generationDone.set(true)
                            consumer.join()
                        } catch (error: Throwable) {
                            generationDone.set(true)
                            if (!isStreaming() || !consumer.isCompleted) {
                                synchronized(trackLock) {
                                    if (track === output) output.stop()
                                }
                                consumer.cancel()
                            }
                            pending.clear()
                            throw error
                        }

                        generationDone.set(true)
                        // After join the consumer has completed, so this stops the output only
                        // when the call is no longer streaming.
                        if (!isStreaming() || !consumer.isCompleted) {
                            synchronized(trackLock) {
                                if (track === output) output.stop()
                            }
                            consumer.cancel()
                        }
                        pending.clear()
                    }
                    currentCoroutineContext().ensureActive()
                    // Only a call that is still current waits for buffered audio to finish.
                    if (isCurrent(speakJob, epoch)) output.drain()
                } finally {
                    // The track is unregistered only if it is still this output, and close() runs
                    // even when stop() throws.
                    synchronized(trackLock) {
                        if (track === output) track = null
                        try {
                            output.stop()
                        } finally {
                            output.close()
                        }
                    }
                }
            }
        }
    }

    // The counter is advanced first, so every running speak call stops being current before the
    // engine is cancelled, and the track is stopped even if cancel throws.
    fun stop() {
        generation.incrementAndGet()
        try {
            engine?.cancel()
        } finally {
            synchronized(trackLock) {
                track?.stop()
            }
        }
    }

    // stop() runs before taking engineLock, so a speak generation holding that lock sees
    // isStreaming turn false, ends and releases it; repeated calls return early.
    override fun close() {
        stop()
        synchronized(engineLock) {
            if (closed) return
            closed = true
            engine?.close()
            engine = null
        }
    }

    // A speak call stays current until stop() advances the generation counter.
    private fun isCurrent(speakJob: Job?, epoch: Long): Boolean =
        speakJob?.isActive != false && generation.get() == epoch

    private companion object {
        fun createGenerator(directory: String): VoiceGenerator =
            QwenVoiceGenerator(
                directory = directory,
                cache = VoiceClipCache(File(File(directory).parentFile, "voice-clips-qwen-047")),
                identity = BundledVoiceModel.clipIdentity
            )
    }
}
