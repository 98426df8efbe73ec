/*
 * Session progress value holding a confirmed index, a repeat flag and suspected strings.
 */
package ru.drabevan.model

data class ReadingSessionProgress(
    val confirmedIndex: Int,
    val needsRepeat: Boolean = false,
    val suspected: List<String> = emptyList()
) {
    // Синоним confirmedIndex.
    val previewIndex: Int get() = confirmedIndex
}
