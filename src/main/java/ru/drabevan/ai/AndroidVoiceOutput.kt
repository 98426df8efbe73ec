/*
 * Plays mono float PCM through a streaming AudioTrack. start begins playback, and write pushes
 * samples with blocking writes. drain waits until the play head has passed every written frame,
 * stop pauses and discards queued audio, and close releases the track. The volatile stopped flag
 * is checked by the write and drain loops, so stop makes them return early.
 */
package ru.drabevan.ai

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class AndroidVoiceOutput(sampleRate: Int) : VoiceOutput {
    /**
     * The buffer is at least 16,384 bytes, which is 4,096 frames of 4-byte mono floats, or the
     * platform minimum if that is larger.
     */
    private val player: AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT), 16_384))
        .setTransferMode(AudioTrack.MODE_STREAM).build()
    /**
     * written counts frames written since construction and is never reset, so drain compares it
     * with the cumulative playbackHeadPosition.
     */
    @Volatile private var stopped = false; private var written = 0
    /**
     * A start threshold of one frame makes playback begin with the first frame, so drain pads with
     * silence only on older APIs.
     */
    init { if (Build.VERSION.SDK_INT >= 31) player.setStartThresholdInFrames(1) }
    override fun start() = player.play()
    override fun write(samples: FloatArray): Boolean {
        var offset = 0
        // Each write takes at most 2,048 samples. A zero or negative count means an error or no
        // progress, so the method reports failure.
        while (!stopped && offset < samples.size) { val count = player.write(samples, offset, minOf(2_048, samples.size - offset), AudioTrack.WRITE_BLOCKING); if (count <= 0) return false; offset += count; written += count }
        return !stopped
    }
    // Before API 31 playback only starts once the buffer is full, so short clips are padded with silence.
    override suspend fun drain() { if (Build.VERSION.SDK_INT < 31 && written in 1..<player.bufferSizeInFrames && !stopped) write(FloatArray(player.bufferSizeInFrames - written))
        // Polls every 20 ms and stays cancellable. It exits when stopped, when playback leaves the
        // playing state, or when the head reaches written.
        while (!stopped && player.playState == AudioTrack.PLAYSTATE_PLAYING && player.playbackHeadPosition < written) { currentCoroutineContext().ensureActive(); delay(20) }
    }
    /**
     * Acts only on the first call. Errors from pause or flush are discarded.
     */
    override fun stop() { if (!stopped) { stopped = true; runCatching { player.pause(); player.flush() } } }
    /**
     * Errors from stop are ignored so that release always runs.
     */
    override fun close() { runCatching { player.stop() }; player.release() }
}
