/*
 * Builds display text for one reading word, with optional stress marks and colored syllable
 * hyphens, and measures stress coverage for a passage.
 */
package ru.drabevan.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ru.drabevan.model.TextRules

internal fun decorateReadingWord(
    source: String,
    stress: Boolean,
    syllables: Boolean,
    separatorColor: Color,
): AnnotatedString {
    val displayed = if (stress) LocalDictionary.stress(source) else source
    if (!syllables) return AnnotatedString(displayed)
    // Stress accents are removed so that marker positions line up with plain letters only.
    val plain = displayed.replace("\u0301", "")
    val visualBoundaries = buildSet {
        var plainIndex = 0
        val marked = TextRules.syllables(plain)
        marked.forEachIndexed { index, character ->
            // A marker that matches a real '·' in the word is consumed like a letter.
            if (character == '·' && plain.getOrNull(plainIndex) != '·') {
                // No hyphen is placed next to an existing hyphen or dot, so a word already
                // containing a hyphen never shows a doubled dash.
                if (plain.getOrNull(plainIndex - 1) !in listOf('-', '·') &&
                    plain.getOrNull(plainIndex) != '-'
                ) add(plainIndex)
            } else plainIndex++
        }
    }
    return buildAnnotatedString {
        var visualIndex = 0
        displayed.forEach { character ->
            if (character == '\u0301') {
                append(character)
                return@forEach
            }
            if (visualIndex in visualBoundaries) {
                withStyle(SpanStyle(color = separatorColor)) { append('-') }
            }
            append(character)
            visualIndex++
        }
    }
}

internal fun readingStressCoverage(words: List<String>): ReadingStressCoverage {
    // Words with more than one listed vowel count as multi-syllable; single-vowel words are left
    // out of both counts.
    val vowelCount = { word: String -> word.count { letter -> letter.lowercaseChar() in "аеёиоуыэюя" } }
    val complexWords = words.filter { vowelCount(it) > 1 }
    return ReadingStressCoverage(
        verified = complexWords.count(LocalDictionary::hasVerifiedStress),
        total = complexWords.size,
    )
}
