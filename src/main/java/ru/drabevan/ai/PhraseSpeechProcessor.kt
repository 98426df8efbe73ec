/*
 * Splits a stream of PCM samples into phrases for a recognizer. Leading silence is kept as a short
 * pre-roll, and speech plus the silence after it collect in one fixed buffer. A phrase is
 * committed as a final result after enough trailing silence, when the buffer fills, or after long
 * silence. Between commits, accept may re-decode the buffer and deliver non-final previews with
 * the same segment id; finish commits the rest once, and accept must not follow it.
 */
package ru.drabevan.ai

import kotlin.math.max
import kotlin.math.min

internal class PhraseSpeechProcessor(
    private val activity: (FloatArray) -> Boolean,
    private val recognize: (FloatArray) -> String,
) : SpeechPcmProcessor {
    /**
     * Holds at most 128000 samples of the open phrase; each commit shifts any kept remainder to
     * the front.
     */
    private val audio = FloatArray(128000)
    private var size = 0
    /**
     * Up to the last 4800 samples seen while no phrase is open, prepended to the buffer when
     * speech starts.
     */
    private var preRoll = FloatArray(0)
    /**
     * Buffer index just past the last speech frame; 0 means the buffer holds no speech.
     */
    private var lastSpeechEnd = 0
    private var finished = false
    private var segmentId = 0L
    private var previewAt = 6400
    private var lastPreview = ""
    private var lastDecodedSpeechEnd = 0
    private var lastDecodedTail = 0

    /**
     * Default detector: a frame is speech when its mean squared sample is at least 2.5e-07.
     */
    constructor(recognize: (FloatArray) -> String) : this(
        {
            var power = 0.0
            for (value in it) power += value.toDouble() * value
            power / it.size >= 2.5e-07
        },
        recognize
    )

    override fun accept(samples: FloatArray) = buildList { accept(samples) { add(it) } }

    override fun accept(samples: FloatArray, deliver: (SpeechResult) -> Unit) {
        check(!finished)
        var offset = 0
        while (offset < samples.size) {
            // Frames are at most 1600 samples and never overflow the buffer: with size 127000 and
            // 5000 input left, length is 1000, which fills the buffer and forces a commit.
            val length = min(1600, min(samples.size - offset, audio.size - max(size, preRoll.size)))
            val frame = samples.copyOfRange(offset, offset + length)
            val speech = activity(frame)
            if (size == 0 && !speech) {
                val next = preRoll + frame
                preRoll = next.copyOfRange(max(0, next.size - 4800), next.size)
            } else {
                if (size == 0) {
                    preRoll.copyInto(audio)
                    size = preRoll.size
                    preRoll = FloatArray(0)
                }
                frame.copyInto(audio, size)
                size += length
                if (speech) lastSpeechEnd = size
                // Example: lastSpeechEnd 40000, size 43200 gives commit(41600); the 1600 samples
                // left hold no speech, so commit turns them into pre-roll.
                if (lastSpeechEnd >= 32000 && size - lastSpeechEnd >= 3200) commit(lastSpeechEnd + 1600)?.let(deliver)
                else if (size == audio.size) commit()?.let(deliver)
                else if (size - lastSpeechEnd >= 80000) commit()?.let(deliver)
            }
            offset += length
        }
        val tail = (size - lastSpeechEnd).coerceIn(0, 3200)
        // A preview needs either new speech since the last decode once previewAt is reached, or
        // trailing silence first reaching 3200.
        val preview = size >= previewAt && lastSpeechEnd > lastDecodedSpeechEnd
        val tailMaturity = lastSpeechEnd > 0 && tail == 3200 && lastDecodedTail < 3200
        if (size > 0 && (preview || tailMaturity)) {
            val text = recognize(audio.copyOf(min(size, lastSpeechEnd + 3200))).trim()
            lastDecodedSpeechEnd = lastSpeechEnd
            lastDecodedTail = tail
            // The next preview waits 3200 more samples, or 6400 once decoded speech extends past
            // 32000.
            previewAt = size + if (lastDecodedSpeechEnd > 32000) 6400 else 3200
            if (text.isNotBlank() && text != lastPreview) {
                deliver(SpeechHypotheses.sherpa(text, false).copy(segmentId = segmentId))
                lastPreview = text
            }
        }
    }

    private fun commit(end: Int = size): SpeechResult? {
        // Decodes at most 3200 samples past the last speech; a buffer without speech gives no
        // result, yet the segment id still advances.
        val text = if (lastSpeechEnd > 0) recognize(audio.copyOf(min(end, lastSpeechEnd + 3200))).trim() else ""
        val result = text.takeIf { it.isNotEmpty() }?.let { SpeechHypotheses.sherpa(it, true).copy(segmentId = segmentId) }
        segmentId++
        audio.copyInto(audio, 0, end, size)
        size -= end
        lastSpeechEnd = (lastSpeechEnd - end).coerceAtLeast(0)
        // A remainder without speech keeps only its last 4800 samples, as pre-roll, and the buffer
        // is emptied.
        if (lastSpeechEnd == 0 && size > 0) {
            preRoll = audio.copyOfRange(max(0, size - 4800), size)
            size = 0
        }
        lastDecodedSpeechEnd = 0
        lastDecodedTail = 0
        previewAt = 6400
        lastPreview = ""
        return result
    }

    /**
     * Later calls return null.
     */
    override fun finish(): SpeechResult? {
        if (finished) return null
        finished = true
        return commit()
    }
}
