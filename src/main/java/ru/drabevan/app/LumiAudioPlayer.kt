/*
 * Plays short cue sounds through a one-stream SoundPool that loads every LumiCue at construction.
 * A play call must pass the gate and find the cue's sample loaded, and it then replaces whatever
 * stream is sounding. After close, the pool is stopped and released, and play does nothing.
 */
package ru.drabevan.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.util.Collections

class LumiAudioPlayer(context: Context) : AutoCloseable {
    private val gate = AudioCueGate()
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
    /**
     * Synchronized because the load-complete listener writes it while play reads it.
     */
    private val ready = Collections.synchronizedSet(mutableSetOf<Int>())

    init {
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            // A status of 0 means the sample loaded successfully.
            if (status == 0) ready += sampleId
        }
    }

    /**
     * The listener is set in init before these loads start, so no completion is missed.
     */
    private val sounds = LumiCue.entries.associateWith { cue ->
        pool.load(context.applicationContext, cue.rawResource, 1)
    }
    private var stream = 0
    private var closed = false

    internal fun play(
        cue: LumiCue,
        eventId: String,
        enabled: Boolean,
        recording: Boolean,
        foreground: Boolean = true,
    ) {
        if (closed || !gate.accept(eventId, enabled, recording, foreground)) return
        val sound = sounds[cue] ?: return
        // Samples still loading or failed are skipped silently, not queued.
        if (sound !in ready) return
        stop()
        stream = pool.play(sound, 0.25f, 0.25f, 1, 0, 1f)
    }

    internal fun stop() {
        if (!closed && stream != 0) pool.stop(stream)
        stream = 0
    }

    override fun close() {
        if (closed) return
        stop()
        closed = true
        pool.setOnLoadCompleteListener(null)
        pool.release()
    }
}
