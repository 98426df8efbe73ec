/*
 * Upper bounds for pages, words and characters that BookIntegrity enforces.
 */
package ru.drabevan.model

object BookLimits {
    const val MAX_PAGES = 40
    const val MAX_WORDS = 3600
    const val MAX_CHARACTERS = 48_000
}
