/*
 * Value type pairing a word's text with its integer index.
 */
package ru.drabevan.model

data class ReadingWord(val index: Int, val text: String)
