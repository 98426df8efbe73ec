/*
 * One speech hypothesis: its text and words, whether it is final, and its segment.
 */
package ru.drabevan.ai

import ru.drabevan.model.HeardWord

data class SpeechResult(
    val text: String,
    val words: List<HeardWord>,
    val final: Boolean,
    val segmentId: Long = 0,
)
