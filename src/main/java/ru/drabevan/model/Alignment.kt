/*
 * Immutable result with a next index, a repeat flag and defaulted counts and list.
 */
package ru.drabevan.model

data class Alignment(val nextIndex: Int, val needsRepeat: Boolean, val confirmedErrors: Int = 0, val suspected: List<String> = emptyList(), val consumedWords: Int = 0)
