/*
 * Counts multi-syllable words with verified stress and turns that ratio into a user-facing
 * message.
 */
package ru.drabevan.app

internal data class ReadingStressCoverage(
    val verified: Int,
    val total: Int,
) {
    val message: String
        get() = when {
            // Total is checked first, so 0 of 0 gives the no-multi-syllable message rather than
            // the all-shown one.
            total == 0 -> "В этом отрывке нет многосложных слов."
            verified == 0 -> "Пока нет ударений для слов этого отрывка."
            verified == total -> "Словарные ударения показаны."
            else -> "Словарные ударения: $verified из $total многосложных слов. Остальные — без подсказки."
        }
}
