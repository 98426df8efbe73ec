/*
 * Returns adjusted SkillProfile copies after reading or math attempts, moving levels within 1 to 5
 * using clean-attempt streaks and heavy help or errors.
 */
package ru.drabevan.model

import kotlin.ranges.coerceIn

object Adaptation {
    fun observeReading(profile: SkillProfile, words: Int, help: Int, confidence: Float, confidenceAvailable: Boolean = true): SkillProfile {
        // Ignore short or low-confidence readings
        if (confidenceAvailable && confidence < 0.75f || words < 5) return profile
        // Help of at most one extends the streak, and more help resets it to 0.
        val successes = if (help <= 1) profile.readingSuccesses + 1 else 0
        val level = (profile.readingLevel + when {
            successes >= 4 -> 1
            // Integer division: 9 words gives a limit of 3, so 4 helps lower the level.
            help > words / 3 -> -1
            else -> 0
        }).coerceIn(1, 5)
        // The modulo resets a streak of 4 to 0 once it has raised the level.
        return profile.copy(readingLevel = level, readingSuccesses = successes % 4, readingWords = profile.readingWords + words)
    }
    fun observeMath(profile: SkillProfile, hints: Int, errors: Int): SkillProfile {
        val successes = if (hints == 0 && errors == 0) profile.mathSuccesses + 1 else 0
        // Six clean attempts raise the level and four or more errors lower it; completedMath grows
        // on every call.
        val level = (profile.mathLevel + when { successes >= 6 -> 1; errors >= 4 -> -1; else -> 0 }).coerceIn(1, 5)
        return profile.copy(mathLevel = level, mathSuccesses = successes % 6, completedMath = profile.completedMath + 1)
    }
}
