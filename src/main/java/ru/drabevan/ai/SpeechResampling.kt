/*
 * Converts PCM at 8 to 192 kHz to 16 kHz by linear interpolation between the two neighbouring
 * input samples.
 */
package ru.drabevan.ai

// Linearly resamples PCM to 16 kHz, clamping the output to [-1, 1].
fun resampleSpeech(
    samples: FloatArray,
    sampleRate: Int,
): FloatArray {
    require(sampleRate in 8_000..192_000)
    if (samples.isEmpty()) return FloatArray(0)
    // At 16 kHz the input array itself is returned, without clamping.
    if (sampleRate == 16_000) return samples

    // The length scales by 16000/sampleRate, multiplied in Long to avoid overflow; e.g. 48000
    // samples at 48 kHz give 16000.
    val size = ((samples.size.toLong() * 16_000) / sampleRate).toInt()
    return FloatArray(size) { index ->
        val position = index.toDouble() * sampleRate / 16_000
        val left = position.toInt().coerceAtMost(samples.lastIndex)
        val right = (left + 1).coerceAtMost(samples.lastIndex)
        val fraction = (position - left).toFloat()
        (samples[left] + (samples[right] - samples[left]) * fraction).coerceIn(-1f, 1f)
    }
}
